/*
 * Callbacks that the decoder's dispatcher threads invoke for peak frequencies, messages, single
 * digits and beats.
 */
package com.pelvalia.acousticlib;

public interface AcousticListener {
	public void chn1FrequencyChangedWithValue(double frequency);
	public void chn1MessageReceived(String message);
	public void chn1ShortMessageReceived(int message);
	public void beatDetected(double value);
}
