/*
 * Checks the acoustic pipeline end to end under Robolectric. Tones that AcousticTransmitter writes
 * to a shadowed AudioTrack are collected as bytes, turned back into 16-bit samples and served
 * through ShadowAudioRecord, so that AcousticDecoder reports them to a listener whose callbacks
 * fill a blocking queue the test polls. The other tests cover three cases: a recorder whose reads
 * throw ends up released with a toast, ScheduleWorker sends queued messages without leaving extra
 * timer threads, and an unlicensed AcousticControllerService shows a toast and starts no tone
 * task. tearDown removes the speaker listener and the audio source so that one test's sound does
 * not feed the next.
 */
package com.pelvalia.acousticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Behind the licence check: what the transmitter plays comes back out of the decoder, and the
 * service itself refuses to listen without a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class AcousticDecoderTest {

    /**
     * Listener callbacks may come from a thread other than the test's, so a blocking queue lets
     * the test wait for each result with a timeout.
     */
    private final BlockingQueue<Object> _heard = new LinkedBlockingQueue<>();
    /**
     * Accumulates, in write order, every byte handed to the shadowed AudioTrack: little-endian
     * 16-bit PCM, as the conversion loop below reads it.
     */
    private final ByteArrayOutputStream _played = new ByteArrayOutputStream();
    /**
     * Appends each written buffer whole; the track and format arguments are ignored.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener _speaker = (track, bytes, format) -> _played.write(bytes, 0, bytes.length);

    @After
    public void tearDown() {
        // Both are static registrations on Robolectric shadows, so they would otherwise carry over
        // into later tests in the same run.
        ShadowAudioTrack.removeAudioDataListener(_speaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theTonesOfAMessageAndOfADigitComeBackFromCaptureAndAnalysis() throws Exception {
        ShadowAudioTrack.addAudioDataListener(_speaker);
        // Resets AcousticTransmitter's static last so each run begins from the same value.
        AcousticTransmitter.last = -1;
        AcousticTransmitter transmitter = new AcousticTransmitter();
        // The message is sent before the single digit, so the listener should report "123" first
        // and then 5, which is the order the polls below expect.
        transmitter.sendMessage("123");
        transmitter.sendTone(5);

        // The microphone hears what the speaker played, then silence.
        final short[] pcm = new short[_played.size() / 2];
        // pcm has one slot per two bytes; an odd trailing byte would be dropped.
        byte[] bytes = _played.toByteArray();
        for (int i = 0; i < pcm.length; i++) {
            // The low byte is masked to 0..255 so it is not sign-extended, and the high byte keeps
            // its sign through the shift. For example, bytes 0x34, 0x12 give 0x1234, and bytes
            // 0x00, 0xFF give -256.
            pcm[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // position lives across reads, so successive reads walk on through pcm instead of
            // restarting.
            int position;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    // Past the end of pcm the source supplies zeros, and it always reports size
                    // samples read, so the recorder keeps getting silence rather than an end of
                    // data.
                    audioData[offset + i] = position < pcm.length ? pcm[position] : 0;
                }
                return size;
            }
        });

        AcousticDecoder receiver = AcousticDecoder.getInstance();
        // Only the two message callbacks are forwarded to _heard; frequency changes and beats are
        // ignored.
        receiver.setListener(new AcousticListener() {
            public void chn1FrequencyChangedWithValue(double frequency) {
            }

            public void chn1MessageReceived(String message) {
                _heard.add(message);
            }

            public void chn1ShortMessageReceived(int message) {
                _heard.add(message);
            }

            public void beatDetected(double value) {
            }
        });
        // A steady tone makes no beat once three blocks have given the baseline.
        short[] steady = Arrays.copyOf(pcm, 2048);
        // Four blocks of the first 2048 captured samples are fed directly to analyzeBlock, without
        // the recorder.
        for (int i = 0; i < 4; i++) {
            receiver.analyzeBlock(steady);
        }
        // The test fixes only the count left in beatQueue by these four blocks. Both queues are
        // then cleared, so execute starts from empty queues.
        assertEquals(6, receiver.beatQueue.size());
        receiver.beatQueue.clear();
        receiver.frequencyQueue.clear();

        // Starts capture and analysis; each poll below waits up to 20 s, and null (nothing heard)
        // fails the equality.
        receiver.execute();
        try {
            assertEquals("123", _heard.poll(20, TimeUnit.SECONDS));
            assertEquals(5, _heard.poll(20, TimeUnit.SECONDS));
        } finally {
            // Cancelled in finally so the background task stops even when an assertion fails.
            receiver.cancel(true);
        }
    }

    @Test
    public void aFailedRecordingReleasesTheRecorderAndSaysTheServiceIsUnavailable() {
        final List<AudioRecord> opened = new ArrayList<>();
        // The provider records every AudioRecord that is created and gives it a source whose first
        // read throws.
        ShadowAudioRecord.setSourceProvider(record -> {
            opened.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                    throw new IllegalStateException("recording failed");
                }
            };
        });
        AcousticDecoder receiver = AcousticDecoder.getInstance();
        // The service set up by Robolectric is the listener, so the failure is reported through
        // it.
        receiver.setListener(Robolectric.setupService(AcousticControllerService.class));
        // run is called directly, so the capture and its failure happen on the test thread.
        new AudioCaptureTask(receiver).run();
        // The toast is posted to the main looper; idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorder opened is back in STATE_UNINITIALIZED, which is how a released
        // AudioRecord reports itself.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, opened.get(0).getState());
        assertEquals("acoustic service is not available!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queuedMessagesShareOneTimerThread() throws Exception {
        // sendMessage is overridden to record the text instead of playing it, so only the worker's
        // scheduling is exercised.
        AcousticTransmitter transmitter = new AcousticTransmitter() {
            @Override
            public void sendMessage(String text) {
                _heard.add(text);
            }
        };
        // The Timer thread count before the worker runs, for comparison afterwards.
        long timers = timerThreads();
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>(Arrays.asList("12", "34"));
        Thread worker = new Thread(new ScheduleWorker(transmitter, queue));
        worker.start();
        try {
            // && binds tighter than ||, so the loop waits while messages remain, or while the
            // worker is still alive and not yet WAITING.
            while (!queue.isEmpty() || worker.getState() != Thread.State.WAITING && worker.isAlive()) {
                Thread.sleep(10);
            }
            // The same count afterwards means the two messages left no extra timer threads behind.
            assertEquals(timers, timerThreads());
        } finally {
            // Interrupted so the worker thread does not outlive the test.
            worker.interrupt();
        }
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number by default, which is
        // what this count relies on.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void withoutALicenceTheServiceOnlySaysSoAndDecodesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting RECORD_AUDIO means any refusal comes from the missing licence, not a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final List<String> heard = new ArrayList<>();
        // longMsgRcvd is overridden to record what would be delivered to the app.
        AcousticControllerObject controller = new AcousticControllerObject(app, 3) {
            @Override
            public void longMsgRcvd(String msg) {
                heard.add(msg);
            }
        };
        controller.startAcousticService(false, true, false, false);

        // Builds the service from the intent that startAcousticService sent, then runs create and
        // startCommand with flags 0 and start id 1.
        AcousticControllerService service = Robolectric.buildService(AcousticControllerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("acoustic service is not licensed!!!", ShadowToast.getTextOfLatestToast());
        // A null toneTask shows that no listening task was started.
        assertNull(service.toneTask);
        // Even a message reaching it is not passed on: listening was never switched on.
        service.chn1MessageReceived("123");
        // Idling first lets any delivery posted to the main looper run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        controller.stopAcousticService();
    }
}
