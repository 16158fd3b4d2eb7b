/*
 * Runs on its own thread, taking each peak frequency from the decoder's queue, reporting it to the
 * listener, then passing it to detectTone and detectShortTone in arrival order; an interrupt while
 * waiting ends the loop.
 */
package com.pelvalia.acousticlib;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

public class FrequencyDispatcher implements Runnable {

	final AcousticDecoder decoder;
	protected BlockingQueue frequencies = null;

	public FrequencyDispatcher(AcousticDecoder d, BlockingQueue f) {
		this.decoder = d;
		this.frequencies = f;
	}

	@Override
	public void run() {
		while (!Thread.interrupted()) {
			try {
				Double frequency = (Double) this.frequencies.take();
				
				decoder.listener.chn1FrequencyChangedWithValue(frequency);
				decoder.detectTone(frequency);
				decoder.detectShortTone(frequency);
				
			} catch (InterruptedException e) {
				// is thrown when thread.interrupt() is called outside this
				// thread
				Log.d("DEBUG", "thread 1 stop");
				break;
			}
		}
	}
}
