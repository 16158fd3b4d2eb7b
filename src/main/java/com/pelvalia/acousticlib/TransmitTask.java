/*
 * Timer task that plays one message through sendMessage at the slot ScheduleWorker chose.
 */
package com.pelvalia.acousticlib;

import java.util.TimerTask;

class TransmitTask extends TimerTask {

	final AcousticTransmitter transmitter;
	String message;
	
	TransmitTask(AcousticTransmitter t, String m) {
		this.transmitter = t;
		this.message = m;
	}

	@Override
	public void run() {
		transmitter.sendMessage(message);
	}
}
