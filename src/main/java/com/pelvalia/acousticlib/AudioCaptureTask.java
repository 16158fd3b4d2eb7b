package com.pelvalia.acousticlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class AudioCaptureTask implements Runnable {
	final AcousticDecoder receiver;
	
    public AudioCaptureTask(AcousticDecoder r) {
		this.receiver = r;  	     
    }
 
    @Override
    public void run()   {	
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		AudioRecord record = null;
		try {
			// Records mono 16-bit audio with a buffer of 2048 samples * 2 = 4096 bytes. Each read
			// fills one 2048-sample block.
			record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					receiver.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 
					receiver.blockSize * receiver.bytesPerSample);
			
			// Start recording
			record.startRecording();
			short[] buffer = new short[receiver.blockSize];
				
			while(!Thread.interrupted()) {
	            try {
	            	record.read(buffer, 0, buffer.length);
	        		// Blocks are skipped while transmitting or stopped. The toggle flips on every
	        		// read anyway, so only every other block is considered.
	        		if (receiver.stopped == false && receiver.toggle == false && receiver.transmitting == false)
	        			receiver.audioQueue.put(buffer.clone());
        			receiver.toggle = !receiver.toggle;
	            }
	            catch (InterruptedException e) {
	            	// is thrown when thread.interrupt() is called outside this thread
	            	Log.d("DEBUG", "audio thread stop");
	                break;
	            }
	       	}
	        
			record.stop();
			record.release();
		}
		catch (Exception e) {
			if (record != null)
				record.release();
			// Assumes the listener is an AcousticControllerService; any other listener type throws
			// ClassCastException here. The toast is shown from the main thread, as this one has no
			// looper.
			final AcousticControllerService service = (AcousticControllerService)receiver.listener;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(service.getApplicationContext(), "acoustic service is not available!!!", Toast.LENGTH_LONG).show();
				}
			});
		}
    	
 	}
}
