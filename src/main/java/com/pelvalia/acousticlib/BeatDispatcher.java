/*
 * Runs on its own thread, handing each spectral total from the decoder's beat queue to the
 * listener's beatDetected; take waits for data, and an interrupt during the wait ends the loop.
 */
package com.pelvalia.acousticlib;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

public class BeatDispatcher  implements Runnable {
    final AcousticDecoder decoder;
    protected BlockingQueue beats = null;
 
    public BeatDispatcher(AcousticDecoder d, BlockingQueue b) {
        this.decoder = d;
        this.beats = b;
    }
 
    @Override
    public void run() {
        while(!Thread.interrupted()) {
			try {
				Double beat = (Double) this.beats.take();
				decoder.listener.beatDetected(beat);
			} catch (InterruptedException e) {
				Log.d("DEBUG", "thread 2 stop");
				break;
			}
		}
    }
}
