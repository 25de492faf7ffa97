/*
 * Process-wide holder of one AudioRecord, set to 44.1 kHz mono 16-bit PCM from the
 * voice-recognition source. start stops and releases any previous recorder, builds a new one with
 * the requested buffer size and begins recording. read and stop act on that current recorder. All
 * three are synchronized on the shared instance, so the monitoring thread's reads and a stopping
 * caller do not interleave. The static counters only feed debug logs.
 */
package com.almenia.android.nanny.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.almenia.android.nanny.Ln;

public class RecorderSingleton {
	public static RecorderSingleton instance = new RecorderSingleton();

	public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT; // 2
	public static final int FREQUENCY = 44100; // [Hz]
	public static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO; // 16

	/**
	 * Computed once, when the single instance is built; a non-positive value is what
	 * AudioMonitoringThread turns into AudioRecordingNotPossibleException.
	 */
	private int minBufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL,
			ENCODING);

	private AudioRecord recordInstance = null;
	private int recordBufferSize;
	
	private RecorderSingleton() {
	}

	private boolean init(int recordBufferSize) {
		initCount++;
		Ln.d("RECORD initCount = " + initCount);

		this.recordBufferSize = recordBufferSize;
		
		recordInstance = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, FREQUENCY,
				CHANNEL, ENCODING, recordBufferSize);
		
		// construction failed
		if (recordInstance.getState() == AudioRecord.STATE_UNINITIALIZED) {
			Ln.d("Could not init");
			recordInstance.release();
			return false;
		}

		return true;
	}

	public int getMinBufferSize() {
		return minBufferSize;
	}
	
	public int getRecordBufferSize() {
		return recordBufferSize;
	}
	
	private static int initCount = 0; // count recorder inits
	private static int recordStartCount = 0;
	private static int recordStopCount = 0;
	private static int releaseCount = 0;

	public synchronized boolean start(int recordBufferSize) {
		boolean result = true;
		recordStartCount++;
		Ln.d("RECORD startcount = " + recordStartCount);

		this.recordBufferSize = recordBufferSize;
		
		if (recordInstance != null
				&& recordInstance.getState() != AudioRecord.STATE_UNINITIALIZED) {
			int state = recordInstance.getRecordingState();
			if (state != AudioRecord.RECORDSTATE_STOPPED) {
				recordInstance.stop();
			}

			releaseCount++;
			Ln.d("RECORD release count = " + releaseCount);
			recordInstance.release();
		}

		if(init(recordBufferSize)) {
			recordInstance.startRecording();
		} else {
			result = false;
		}

		return result;
	}

	public synchronized int read(short[] tempBuffer) {
		// Before the first start there is no recorder, so the AudioRecord error code is returned
		// instead of a sample count.
		if(recordInstance == null) {
			return AudioRecord.ERROR_INVALID_OPERATION;
		}
		
		return recordInstance.read(tempBuffer, 0, tempBuffer.length);
	}
	
	public synchronized void stop() {
		recordStopCount++;
		Ln.d("RECORD stop count = " + recordStopCount);

		if (recordInstance != null) {
			try {
				if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED
						|| recordInstance.getState() == AudioRecord.RECORDSTATE_RECORDING) {
					recordInstance.stop();
				}

				releaseCount++;
				Ln.d("RECORD release count = " + releaseCount);

				recordInstance.release();
			} catch (Throwable t) {
				Ln.w(t, "Problem releasing audiorecord");
			}
		}
	}
	
}
