/*
 * Decodes digit messages carried by near-ultrasonic tones in microphone audio, and reports them to
 * an AcousticListener along with spectral peaks and energy spikes. AudioCaptureTask fills
 * audioQueue, and this task's thread runs analyzeBlock on each block, which feeds frequencyQueue
 * and beatQueue. The dispatcher threads drain those queues to the listener. The frequency thread
 * also runs detectTone and detectShortTone, which re-broadcast decoded results through
 * AcousticTransmitter when forwarding is on. The listener must be set before execution, because
 * the dispatchers call it without a null check.
 */
package com.pelvalia.acousticlib;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AcousticDecoder extends AsyncTask<Void, Void, String>{

	/**
	 * Reset to null when processAudio ends, because an AsyncTask runs only once and the next
	 * getInstance needs a new one.
	 */
	private static AcousticDecoder instance = null;

	// Listener and its threads
	AcousticListener listener;
	Thread frequencyThread;
	Thread beatThread;
	Thread recordThread;
	
	// limit the output
	int lastTone=-1;
	int messageLength=0;
	int syncCount=0;

	// for prediction algorithm
	int sampleIndex=0;
	/**
	 * Block totals for the baseline; only slots 0 to 5 are written, and slots 0 to 4 are averaged.
	 */
	double [] power = new double[100];
	Boolean gotBaseline = false;
	int toneRunCount=0;
	int candidateTone=0;
	int lastDecodedTone=0;
	String lastMessage=null;	
	boolean stopped=false;
	/**
	 * The capture thread flips this after every read and queues a buffer only while it is false,
	 * so every other buffer is analyzed.
	 */
	static boolean toggle=false;
	/**
	 * While this is true the capture thread queues no audio, so the decoder skips its own
	 * forwarded output.
	 */
	boolean transmitting=false;
	
	final int channels = 2;
	final int blockSize = 2048;
	final int sampleRate = 44100;
	final int bitDepth = 16;
	final int bytesPerSample = bitDepth / 8;
	
	Boolean messageEnd = false;
	Boolean messageStart = false;
	Boolean forwarding = false;
	
	List tones = new ArrayList();

	BlockingQueue frequencyQueue = new LinkedBlockingQueue();
	BlockingQueue beatQueue = new LinkedBlockingQueue();
	/**
	 * Bounded, so the capture thread waits when analysis falls behind.
	 */
	BlockingQueue audioQueue = new LinkedBlockingQueue(25);

	private AcousticDecoder() {
	}

	public static AcousticDecoder getInstance() {
		if (instance == null) {
			instance = new AcousticDecoder();
		}
		return instance;
	}
	
	/**
	 * Decodes single digits from sendTone's alternation of a digit tone and the 19550 Hz sync
	 * tone; here 19300 to 19500 Hz counts as tone 0.
	 */
	void detectShortTone(double freq) {
		if (freq > 18300 && freq < 19600) {
			int tone = 0;
			if (freq > 18400 && freq < 18500)
				tone = 1;
			if (freq > 18500 && freq < 18600)
				tone = 2;
			if (freq > 18600 && freq < 18700)
				tone = 3;
			if (freq > 18700 && freq < 18800)
				tone = 4;
			if (freq > 18800 && freq < 18900)
				tone = 5;
			if (freq > 18900 && freq < 19000)
				tone = 6;
			if (freq > 19000 && freq < 19100)
				tone = 7;
			if (freq > 19100 && freq < 19200)
				tone = 8;
			if (freq > 19200 && freq < 19300)
				tone = 9;
			if (freq > 19500 && freq < 19600)
				tone = 13;  // sync tone
			
			// Any other non-sync tone resets both counters, so only a steady digit and sync
			// alternation builds up; sync readings return before candidateTone changes.
			if (tone != candidateTone && tone != 13) {
				toneRunCount = 0;
				syncCount = 0;
			}
			else {
				if (tone == 13) {
					syncCount++;
					return;
				}
				if (tone == candidateTone)
					toneRunCount++;
			}
			candidateTone = tone;
							
			// Needs more than five repeats of the digit and more than five sync readings, and
			// never reports the same digit twice in a row.
			if (toneRunCount > 5 && lastDecodedTone != tone && syncCount > 5) {
				syncCount = toneRunCount = 0;
				lastDecodedTone = tone;
				listener.chn1ShortMessageReceived(tone);
				if (forwarding == true) {
					transmitting = true;
					AcousticTransmitter transmitter = new AcousticTransmitter();
					transmitter.receiver = this;
					transmitter.sendTone(tone);
				}
			}
		}
	}
	
	/**
	 * Runs on the AsyncTask thread until cancelled; take waits on an empty queue, so the interrupt
	 * from cancel(true) is what ends a wait.
	 */
	private void processAudio() {

		// start thread 1 and dispatch frequencies to the listener
        frequencyThread = new Thread(new FrequencyDispatcher(this, frequencyQueue));
        frequencyThread.start();

		// start thread 2 and dispatch audio power to the listener
        beatThread = new Thread(new BeatDispatcher(this, beatQueue));
        beatThread.start();

        // start thread 3 and generate blocks of audio on the audio queue
        recordThread = new Thread(new AudioCaptureTask(this));
        recordThread.start();
				
		// lets go ...
        while (!isCancelled()) {
            try {
            	analyzeBlock( (short []) audioQueue.take() );
            } catch (InterruptedException e) {
            	// is thrown when thread.interrupt() is called outside this thread
            	Log.d("DEBUG", "thread  stop");
            	stopped = true;
                break;
            }
		}
        
        // stop dispatcher threads
        frequencyThread.interrupt();
        beatThread.interrupt();
        recordThread.interrupt();
        instance=null;
	}
	
	/**
	 * Decodes framed messages: tone 10 clears the buffer, digits collect, and tone 11 validates
	 * the frame. Bands are 100 Hz wide from 18400 Hz; 18300 to 18400 Hz and exact band edges give
	 * tone 0.
	 */
	void detectTone(double freq) {
		if (freq > 18300 && freq < 19600) {
			int tone = 0;
			if (freq > 18400 && freq < 18500)
				tone = 1;
			if (freq > 18500 && freq < 18600)
				tone = 2;
			if (freq > 18600 && freq < 18700)
				tone = 3;
			if (freq > 18700 && freq < 18800)
				tone = 4;
			if (freq > 18800 && freq < 18900)
				tone = 5;
			if (freq > 18900 && freq < 19000)
				tone = 6;
			if (freq > 19000 && freq < 19100)
				tone = 7;
			if (freq > 19100 && freq < 19200)
				tone = 8;
			if (freq > 19200 && freq < 19300)
				tone = 9;
			if (freq > 19300 && freq < 19400)
				tone = 10;  // message start
			if (freq > 19400 && freq < 19500)
				tone = 11;  // message stop
			if (freq > 19500 && freq < 19600)
				tone = 13;  // sync tone
					
			// Only a change of tone records a digit, so a held tone counts once; the sender
			// inserts a sync tone between equal digits, and lastTone starts at -1 so the first
			// tone counts.
			if (tone != lastTone) {	
				if (tone < 10)
					tones.add(tone);
				if (tone == 11)
					messageEnd=true;
				if (tone == 10)
					messageStart=true;
			}
			
			if (messageStart == true) {
				tones.clear();
				messageStart=false;
			}
			if (messageEnd == true) {
				messageEnd=false;
				
				if (tones.size() > 3) {
					int number = (Integer) (tones.get(0));
					// A frame is two length digits, the payload and one check digit. Payload 42
					// arrives as 0,2,4,2,8: length 2 needs 2 + 3 = 5 tones, and stripping the
					// first two digits and the last leaves 42.
					messageLength = number*10 + (Integer)tones.get(1);
					
					if (tones.size() == messageLength + 3) {
						StringBuilder s = new StringBuilder();    
						for (Object i : tones) {
							s.append(i != null ? i.toString() : "");
						}
						String message = s.toString();
						if (isValidChecksum(message)) {
							s.delete(0, 2);  // first 2 numbers is length
							s.setLength(s.length() - 1); // 1 minus checksum
							message = s.toString();
							
							// Frames are sent five times, so an unchanged message is reported
							// once.
							if (!message.equalsIgnoreCase(lastMessage)) {
								listener.chn1MessageReceived(message);
								if (forwarding == true) {
									transmitting = true;
									AcousticTransmitter transmitter = new AcousticTransmitter();
									transmitter.receiver = this;
									transmitter.enqueueMessage(message);
								}
							}
							lastMessage = message;
						}
					}
				}
				tones.clear();
			}
			
			lastTone = tone;
		}
	}
	
    /**
     * Scales samples to [-1, 1), takes the FFT of the block's two 1024-sample halves, and queues
     * each half's peak frequency and spectral total; the block must not exceed blockSize samples.
     */
    void analyzeBlock(short[] audioData) {
		byte [] data;
		
    	data = toBytes(audioData);
		int length = audioData.length * bytesPerSample;
    	
		double[] dataDouble = new double[blockSize];
		int index=0;
		double MAX_16_BIT = 32768;
		
		// Rebuilds each little-endian sample: the low byte is masked to unsigned and the high byte
		// keeps its sign.
		for (int i = 0; i < length - bytesPerSample+1; i += bytesPerSample) {
	        double val = 0;
	        for(int b = 0;  b < bytesPerSample;  b++) {
	          int v = data[i+b];
	          if( b < bytesPerSample - 1 || bytesPerSample == 1 ) 
	        	  v&= 0xFF;
	          val += v << (b * 8);
	        }
	        dataDouble[index++] = val/MAX_16_BIT;
	      }
		
		Complex[] fftresultleft = new Complex[blockSize/2];
		Complex[] fftresultright = new Complex[blockSize/2];
		
		for (int i=0; i<blockSize/2; i++) {		
			fftresultleft[i] = new  Complex(dataDouble[i],0);
		}
		for (int i=0; i<blockSize/2; i++) {		
			fftresultright[i] = new  Complex(dataDouble[i+blockSize/2],0);
		}
		fftresultleft = Fft.fft(fftresultleft);
		fftresultright = Fft.fft(fftresultright);
		
		double frequencyleft[] = new double[blockSize/2];
		double frequencyright[] = new double[blockSize/2];
		
		double totalFFTLeft = 0;
		int i = 0;
		// get frequency of left channel
		for (i = 0; i < blockSize/4; i++) {
			frequencyleft[i] = Math.sqrt((fftresultleft[i].getRe() * fftresultleft[i].getRe() 
					+ fftresultleft[i].getIm()* fftresultleft[i].getIm()));
			totalFFTLeft += frequencyleft[i];
		}

		// get frequency of right channel
		double totalFFTRight = 0;
		for (i = 0; i < blockSize/4; i++) {
			frequencyright[i] = Math.sqrt((fftresultright[i].getRe() * fftresultright[i].getRe() 
					+ fftresultright[i].getIm()* fftresultright[i].getIm()));
			totalFFTRight += frequencyright[i];
		}
		
		// predict events
        double predict=0;
		double last5 = 0;
		if (gotBaseline == true) {
			double stdv = 0;
			
			for (i=0; i<5; i++)
				last5 += power[i];
			last5 /= 5;
			
			for (i=0; i<5; i++)
				stdv += Math.pow(Math.sqrt(power[i]) - Math.sqrt(last5),2);
			stdv /= 5;
			// The spread is the mean squared difference of square roots; a spread of 0 gives about
			// 1.514, and from about 200 on the factor is clamped to 1.
			predict = -0.002571 * stdv + 1.514287;

			if (predict < 1)
				predict = 1;
		}
		
		// calculate new baseline value
		power[sampleIndex++] = totalFFTLeft;
		power[sampleIndex++] = totalFFTRight;
		// The index runs 0, 2, 4, 6 and wraps at 6, so the baseline is ready after three blocks.
		if (sampleIndex > 4) {
			sampleIndex = 0;
			gotBaseline = true;
		}
		
		// get peak of left channel FFT
		double maxFFTleft = 0.5;
		int maxIndexLeft = -1;
		// Bins 375 to 499 span about 16149 to 21490 Hz; a peak must exceed magnitude 0.5.
		for (i = 375; i < 500; i++ ) {
			if (frequencyleft[i] > maxFFTleft) {
				maxFFTleft = frequencyleft[i];
				maxIndexLeft = i;
			} 
		}
		
		// get peak of right channel FFT
		double maxFFTright = 0.5;
		int maxIndexRight = -1;
		for (i = 375; i < 500; i++ ) {
			if (frequencyright[i] > maxFFTright) {
				maxFFTright = frequencyright[i];
				maxIndexRight = i;
			}
		}
		
		// calculate the left peak frequency (integer bin width of the half-block FFT)
		double peakFreqLeft = 0;
		if (maxIndexLeft > 0) {
			// Integer division: bin 430 gives 430 * 44100 / 1024 = 18518 Hz, which detectTone maps
			// to tone 2.
			peakFreqLeft = maxIndexLeft * sampleRate / (blockSize / 2);
			if (peakFreqLeft > 17000 && peakFreqLeft < 19600) {
				try {
					frequencyQueue.put(peakFreqLeft);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// calculate the right peak frequency
		if (maxIndexRight > 0) {
			double peakFreqRight = sampleRate * maxIndexRight / (blockSize / 2);
			// A peak equal to the left one is skipped, so a steady tone is queued once per block.
			if (peakFreqRight > 17000 && peakFreqRight < 19600 && peakFreqRight != peakFreqLeft) {
				try {
					frequencyQueue.put(peakFreqRight);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// enqueue the result of data analysis if we see something interesting
		if (totalFFTLeft > predict * last5) {
			// Before the baseline is ready, predict and last5 are 0, so any positive total counts
			// as a beat.
			try {
				beatQueue.put(totalFFTLeft);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (totalFFTRight  > predict * last5) {
			try {
				beatQueue.put(totalFFTRight);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Luhn check that doubles every second digit from the right: 02428 sums to 8 + 4 + 4 + 4 + 0 =
	 * 20, which is valid; a non-digit character makes parseInt throw.
	 */
	public static boolean isValidChecksum(String message) {
		boolean isValid = true;

		int sum = 0;
		boolean odd = false;

		for (int i = message.length() - 1; i >= 0; i--) {
			String digitString = message.substring(i, i + 1);
			int digitInt = Integer.parseInt(digitString);

			if (odd) {
				digitInt *= 2;
				if (digitInt > 9) {
					digitInt = 1 + (digitInt % 10);
				}
			}

			odd = !odd;
			sum += digitInt;
		}

		if ((sum % 10) != 0) {
			isValid = false;
		}

		return isValid;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		processAudio();
		return null;
	}

	public void setListener(AcousticListener listener) {
		this.listener = listener;
	}

	public void setForwarding(Boolean b) {
		forwarding = b;
	}

	@Override
	protected void onPostExecute(String message) {
	}
	
	byte [] toBytes(short[] s) {
		int NUM_SAMPLES = s.length;
		byte[] buffer = new byte[NUM_SAMPLES * 2];
		int index = 0;
		for(int i = 0; i != NUM_SAMPLES; ++i) {
		  // little-endian 16-bit samples
		  buffer[index++] = (byte) (s[i] & 0x00FF);
		  buffer[index++] = (byte) ((s[i] & 0xFF00) >> 8);
		}
		return buffer;
	}
	
	@Override
	protected void onCancelled() {
		stopped = true;
	}

}
