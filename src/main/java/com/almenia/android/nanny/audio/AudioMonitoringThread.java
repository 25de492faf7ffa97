/*
 * Background thread that reads microphone samples through RecorderSingleton, computes the
 * root-mean-square level of each block and posts it to a Handler under
 * NannyConstants.RMS_VALUE_KEY. The constructor sizes the buffers and throws at once when the
 * platform reports no usable recording buffer. start_engine stores the handler and starts the
 * thread if it is not already running; stop_engine clears the handler and the flag and stops the
 * recorder. A volatile running flag, also read and written through synchronized accessors, is the
 * loop's exit condition shared between the calling thread and this one.
 */
package com.almenia.android.nanny.audio;

import android.os.Handler;
import android.os.Message;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.model.NannyConstants;

public final class AudioMonitoringThread extends Thread {
	private static final int SLEEP_MILLIS = 5;
	private static final int MS_TO_READ = 200;
	private int tmpBufferSize = 0;

	Handler audioUpdateHandler;
	private int recordBufferSize = 0;
	private volatile boolean mIsRunning = false;

	public AudioMonitoringThread() throws AudioRecordingNotPossibleException {
		setRunning(false);
		int minBufferSize = RecorderSingleton.instance.getMinBufferSize();
		// One read block holds 200 ms of mono samples: 44100 * 200 / 1000 = 8820 shorts. The
		// recorder's buffer is ten blocks (88200), raised to the platform minimum if that is
		// larger.
		tmpBufferSize = RecorderSingleton.FREQUENCY * MS_TO_READ / 1000;
		recordBufferSize = tmpBufferSize * 10;
		if (recordBufferSize < minBufferSize)
			recordBufferSize = minBufferSize;

		Ln.d("minBufferSize=" + minBufferSize);
		Ln.d("tmpBufferSize=" + tmpBufferSize);
		Ln.d("recordBufferSize=" + recordBufferSize);

		// A non-positive minimum means AudioRecord.getMinBufferSize reported an error for these
		// parameters, so the thread can never record.
		if (minBufferSize <= 0)
			throw new AudioRecordingNotPossibleException(
					"recording is not possible on this device!");

	}

	public void start_engine(Handler audioHandler) {
		this.audioUpdateHandler = audioHandler;

		if (!isRunning()) {
			setRunning(true);
			this.start();
			Ln.d("started audio monitoring");
		}
	}

	public void stop_engine() {
		this.audioUpdateHandler = null;

		if (isRunning()) {
			setRunning(false);

			RecorderSingleton.instance.stop();
			Ln.d("stopped audio monitoring");
		}
	}

	public synchronized boolean isRunning() {
		return mIsRunning;
	}

	public synchronized void setRunning(boolean running) {
		mIsRunning = running;
	}

	@Override
	public void run() {
		try {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			try {
				boolean success = RecorderSingleton.instance.start(recordBufferSize);
				if(!success) {
					throw new RuntimeException("Could not start recordeing");
				}
			} catch (Throwable e) {
				Ln.e(e, "Could start recording: " + e.getMessage());
				// Rethrown unchecked. The outer catch prints the trace and clears the running flag,
				// and the thread ends.
				throw new RuntimeException(e);
			}

			double rmsValue = 0;
			int samplesToSkip = 0;
			while (isRunning()) {

				if (Thread.interrupted()) {
					RecorderSingleton.instance.stop();

					Ln.d("DDD: thread interrupted");
					return; // Get out if we were interrupted.

				}

				// read and calculate RMS
				short[] tempBuffer = new short[tmpBufferSize];
				int shortsRead = RecorderSingleton.instance.read(tempBuffer);

				rmsValue = 0;
				for (int i = 0; i < shortsRead; i++) {
					rmsValue += tempBuffer[i] * tempBuffer[i];
				}
				// Sums the squares over the samples actually read, divides by their count and
				// takes the root; for example, samples 3 and -4 give sqrt(25 / 2) ≈ 3.54.
				rmsValue = Math.sqrt(rmsValue / shortsRead);

				// update if engine is running
				if (audioUpdateHandler != null) {

					// avoid audio top-amplitude peaks from soundcard chip
					// start-up
					if (samplesToSkip > 3) {
						Message msg = new Message();
						msg.getData().putDouble(NannyConstants.RMS_VALUE_KEY, rmsValue);
						audioUpdateHandler.sendMessage(msg);
					}
				} else {
					Ln.w("DDD: AudioUpdateHandler is not set!");
				}

				samplesToSkip++;
				sleep(SLEEP_MILLIS);
			}
		} catch (InterruptedException e) {
			Ln.d("DDD: interrupted, exiting!");
		} catch (Exception e) {
			e.printStackTrace();
			// the loop has ended, so the flag tells callers that nothing records any more
			setRunning(false);
		}
	}// run
}// class
