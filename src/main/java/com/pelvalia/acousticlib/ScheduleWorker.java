package com.pelvalia.acousticlib;

import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;

/**
 * Takes queued texts one at a time and schedules each for the next 10-second slot.
 */
public class ScheduleWorker implements Runnable {
    protected BlockingQueue queue = null;
    final AcousticTransmitter transmitter;
    static final Timer timer = new Timer(true);
 
    public ScheduleWorker(AcousticTransmitter t, BlockingQueue q) {
    	this.transmitter = t;
        this.queue = q;
    }
 
    @Override
    public void run()   {
        while(!Thread.interrupted()) {
			try {
				String text = (String) this.queue.take();
				Calendar time = transmitter.nextSlot();
				// All messages share one Timer thread, so they play one after another. A slot time
				// already past runs at once.
				timer.schedule(new TransmitTask(transmitter, text), time.getTime());
				
			} catch (InterruptedException e) {
				// is thrown when thread.interrupt() is called outside this
				// thread
				Log.d("DEBUG", "thread 1 stop");
				break;
			}
		}
   }  
}
