/*
 * Sends digits and framed messages as near-ultrasonic sine bursts through AudioTrack.
 * enqueueMessage puts text on a static queue, and one worker thread takes each item and has a
 * Timer call sendMessage at the next 10-second slot. sendTone instead plays at once on the
 * caller's thread. When the attached receiver forwards, its transmitting flag is raised around
 * playback.
 */
package com.pelvalia.acousticlib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AcousticTransmitter {
	
	static BlockingQueue queue = new LinkedBlockingQueue();
	static Thread thread = null;
	static int last=-1;
	public AcousticDecoder receiver;
	
	AudioTrack audioTrack=null;
	int sampleRate = 44100;
	
    public AcousticTransmitter( )   {
   	 
       	ScheduleWorker worker = new ScheduleWorker(this, queue);
    	// Only the first instance starts its worker, so every queued message is sent by that
    	// instance's sendMessage and receiver.
    	if (thread == null) {
    		thread = new Thread(worker);
    		thread.start();
    	} 
	}
    
    /**
     * Rounds up to the next 10-second mark with zero milliseconds: 12:34:27.5 gives 12:34:30,
     * 12:34:20.0 gives 12:34:30, and 12:34:55 gives 12:35:00.
     */
    static Calendar nextSlot() {
    	Calendar cal = Calendar.getInstance();
    	
    	int sec = cal.get(Calendar.SECOND);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	if (sec < 10) 
    		cal.set(Calendar.SECOND, 10);
    	else if (sec < 20) 
    		cal.set(Calendar.SECOND, 20);
    	else if (sec < 30) 
    		cal.set(Calendar.SECOND, 30);
    	else if (sec < 40) 
    		cal.set(Calendar.SECOND, 40);
    	else if (sec < 50) 
    		cal.set(Calendar.SECOND, 50);
    	else if (sec >= 50) {
    		cal.set(Calendar.SECOND, 0);
    		if (cal.get(Calendar.MINUTE) < 59)
    			cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
    		else {
    			// need to increment hour
    			cal.set(Calendar.MINUTE, 0);
    			if (cal.get(Calendar.HOUR_OF_DAY) < 23) 
        			cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
    			else {
    				// need to increment day
    				cal.set(Calendar.HOUR_OF_DAY, 0);
        			cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);    				
    			}
    		}
    	}
    	
        return cal;
    }
    
    public void startTrack() {
       	// Each send opens a fresh mono 16-bit stream track, starts it before writing, and releases
       	// it afterwards.
       	int minSize =AudioTrack.getMinBufferSize( sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );           
    	audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
    	                                     AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM );
    	audioTrack.play();
    }
    
    public void playTone(double frequency, double duration) {
        // 0.14 s is about 6174 samples; the sine phase restarts at 0 on each call.
        int numSamples = (int)Math.ceil(sampleRate * duration);
        double sample[] = new double[numSamples];
        byte tone[] = new byte[2*numSamples];

        for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
            sample[i] = Math.sin(frequency * 2 * Math.PI * i / (sampleRate));
        }

        int idx = 0;
        for (final double dVal : sample) {
        	// scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            tone[idx++] = (byte) (val & 0x00ff);
            tone[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        try {
        	audioTrack.write(tone, 0, tone.length);
		}
		catch (Exception e) {
		}
    }
    
    public void sendTone(int msg) {
    	// Digit n is sent at 18350 + 100n Hz, the middle of the decoder's band; any other value, 0
    	// included, gives 18350.
    	double freq = 18350;
    	if (msg == 1) 
    		freq = 18450;
    	if (msg == 2) 
    		freq = 18550;
    	if (msg == 3) 
    		freq = 18650;
    	if (msg == 4) 
    		freq = 18750;
    	if (msg == 5) 
    		freq = 18850;
    	if (msg == 6) 
    		freq = 18950;
    	if (msg == 7) 
    		freq = 19050;
    	if (msg == 8) 
    		freq = 19150;
    	if (msg == 9) 
    		freq = 19250;
    	
    	// The static last skips a digit equal to the previous one that any instance sent.
    	if (msg != last) {
    		Log.d("DEBUG", "last tone =" + last + " tone =" + msg);    		
    		last = msg;
           	if (receiver != null)
        		if (receiver.forwarding == true)
        			receiver.transmitting = true;
    		startTrack();
	    	// Ten digit-plus-sync pairs, about 2.8 s, give detectShortTone more than five of each.
	    	for (int j = 0; j < 10; j++) {
	    		playTone(freq, 0.14);
	    		playTone(19550, 0.14);
	    	}	    	
	    	releaseTrack();
           	if (receiver != null)
	    		if (receiver.forwarding == true)
	    			receiver.transmitting = false;
    	}
    }

    public void enqueueMessage(String msg) {
    	try {
			queue.put(msg);
		}
		catch (Exception e) {
		}
	}

    public void releaseTrack() {
    	if (audioTrack != null) 
    		audioTrack.release();
    }
    
	public void sendMessage(String text) {
		StringBuilder message = new StringBuilder();
		// Builds length, text and Luhn check digit: for 42 that is 02428.
		message.append(String.format("%02d", text.length()));
		message.append(text);
		message.append(checksum(message.toString()));
		Log.d("DEBUG", "message is " + message.toString());

		ArrayList msg = new ArrayList();
		// The frame opens with stop then start, so any unfinished frame is closed and the
		// decoder's buffer cleared first.
		msg.add(19450.0);
		msg.add(19350.0);
		
		int index=0, last = -1;
		while (index < message.length()) {
			int tone = Character.digit(message.charAt(index), 10);
			double freq = 0;
			switch (tone) {
	    		case 0: freq = 18350; break;
		    	case 1: freq = 18450; break;
		    	case 2: freq = 18550; break;
		    	case 3: freq = 18650; break;
		    	case 4: freq = 18750; break;
		    	case 5: freq = 18850; break;
		    	case 6: freq = 18950; break;
		    	case 7: freq = 19050; break;
		    	case 8: freq = 19150; break;
		    	case 9: freq = 19250; break;
		    	default: freq = 19550; break;
			}
	    	// A sync tone between equal digits lets the decoder, which records only tone changes,
	    	// see both; a non-digit character maps to the sync frequency.
	    	if (tone == last)
	    		msg.add(19550.0);
	    	msg.add(freq);
	    	last = tone;
	    	index++;
	    }
		msg.add(19450.0);
		
	   	if (receiver != null)
    		if (receiver.forwarding == true)
    			receiver.transmitting = true;
	   	
    	startTrack();
		// The whole frame is played five times; the decoder reports the repeats only once.
		for (int i = 0; i < 5; i++) {
	    	index = 0;
	    	while (index < msg.size()) {
	    		playTone((Double)msg.get(index), 0.14);
	    		index++;
	    	}
	    }
    	releaseTrack();
    	if (receiver != null)
	    	if (receiver.forwarding == true)
	    		receiver.transmitting = false;
    }
    
	/**
	 * Computes the Luhn check digit, doubling the rightmost digit and every second one leftwards:
	 * for 0242 the sum is 4 + 4 + 4 + 0 = 12, so it returns 8.
	 */
	public String checksum(String message) {
		Boolean odd = true;
		int sum = 0;
		int i = message.length()-1;
		while (i >= 0) {
			int value = Character.digit(message.charAt(i--), 10);
			if (odd)
				if ((value *= 2) > 9)
					value -= 9;  
			odd = !odd;
			sum += value;
		}
		if (sum % 10 == 0)
			return "0";
		else
			return "" + String.format("%d", 10 - (sum % 10));
	}
}
