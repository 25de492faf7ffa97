/*
 * Makes audio sampling follow the nanny state. It listens to the model's nannyStateSignal, starts
 * an AudioMonitoringThread when the state enables recording, and stops the thread when it no
 * longer does. The thread reports RMS values to LevelUpdateHandler. The handler averages the last
 * five readings, scales the average by the model threshold, and sends the result on
 * levelUpdateSignal.
 */
package com.almenia.android.nanny.services.nanny;

import android.os.Handler;
import android.os.Message;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.audio.AudioMonitoringThread;
import com.almenia.android.nanny.audio.AudioRecordingNotPossibleException;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import lib.signals.Signal;

public class NannyAudioMonitor implements NannyStateUpdateListener {
	private NannyServiceModel model;
	private boolean running = false;
	private AudioMonitoringThread audioMonitoringThread;

	public final Signal<LevelUpdateEvent, LevelUpdateListener> levelUpdateSignal = new Signal<LevelUpdateEvent, LevelUpdateListener>(LevelUpdateEvent.class);
	
	private LevelUpdateHandler handler = new LevelUpdateHandler(levelUpdateSignal);
	
	/**
	 * Unsubscribes from the previous model before subscribing to the new one, so only one model
	 * drives updateState. The handler gets the same model for threshold lookups, and passing null
	 * just detaches.
	 */
	public void setModel(NannyServiceModel value) {
		if (this.model != null) {
			this.model.nannyStateSignal.remove(this);
			this.model = null;
		}
		this.model = value;
		
		handler.setModel(value);
		
		if (this.model != null) {
			this.model.nannyStateSignal.add(this);
		}
	}
	
	private boolean shouldBeRunning() {
		if (model == null) return false;

		return model.getNannyState().recordingEnabled();
	}

	@Override
	public void receive(NannyStateUpdateEvent data) {
		updateState();
	}

	private void updateState() {
		Ln.d("updateState - current state: " + model.getNannyState() + " running: " + running + " shouldbeRunning:" + shouldBeRunning());
		// Acts only on a mismatch, so repeated events that keep the same recording setting do
		// nothing.
		if (running == shouldBeRunning()) return;

		if (!running)
			start();
		else
			stop();
	}

	private void start() {
		Ln.d("starting audioMonitoringThread");

		handler.levelBuffer.clear();
		// If construction fails, audioMonitoringThread stays null and running stays false, so a
		// later state update tries again.
		try {
			audioMonitoringThread = new AudioMonitoringThread();
		} catch (AudioRecordingNotPossibleException e) {
			Ln.w(e, "Problem starting audioMonitoringThread");
		}
		if (audioMonitoringThread != null) {
			audioMonitoringThread.start_engine(handler);
			running = true;
		}
	}

	private void stop() {
		Ln.d("stopping audioMonitoringThread");
		handler.levelBuffer.clear();
		if (audioMonitoringThread != null) {
			audioMonitoringThread.stop_engine();
		}
		audioMonitoringThread = null;
		running = false;
	}

	public void destroy() {
		// Kept before stop clears the field, so the thread can still be interrupted afterwards.
		AudioMonitoringThread thread = audioMonitoringThread;
		stop();
		if (thread != null) {
			thread.interrupt();
		}
	}
	
	static class LevelUpdateHandler extends Handler {
		private static final int AVERAGE_COUNT = 5;

		public BlockingQueue<Double> levelBuffer = new ArrayBlockingQueue<Double>(AVERAGE_COUNT);
		private NannyServiceModel model;
		private final Signal<LevelUpdateEvent, LevelUpdateListener> levelUpdateSignal;
		
		private static final double VOLUME_SENSITIVITY_FACTOR = 4000;

		public LevelUpdateHandler(Signal<LevelUpdateEvent, LevelUpdateListener> levelUpdateSignal) {
			this.levelUpdateSignal = levelUpdateSignal;
		}
		
		public void setModel(NannyServiceModel value) {
			this.model = value;
		}

		public void handleMessage(Message msg) {
			double rawValue = msg.getData().getDouble(NannyConstants.RMS_VALUE_KEY);
			if (model != null) {
				double averageValue = calculateAverage(rawValue);
				// The level is the averaged RMS relative to 4000 times the threshold. With a
				// threshold of 0.5, maxVolume is 2000, so an average of 1000 gives 0.5.
				double maxVolume = VOLUME_SENSITIVITY_FACTOR * model.getThreshold();
				double adaptedValue = averageValue / maxVolume;
				levelUpdateSignal.send(new LevelUpdateEvent.Builder().setLevel(adaptedValue).build());

			}
		}

		// Moving average over the last AVERAGE_COUNT levels
		private double calculateAverage(double value) {
			double average = 0.0;

			// Drops the oldest value once all five slots are full, so the add below always fits
			// the bounded queue. For example, [1,2,3,4,5] plus 6 becomes [2,3,4,5,6] with average
			// 4, and the buffer holds at least one value before the division.
			if (levelBuffer.size() >= AVERAGE_COUNT) {
				levelBuffer.remove();
			}

			if (levelBuffer.size() < AVERAGE_COUNT) {
				levelBuffer.add(value);
			}

			for (Double level : levelBuffer) {
				average += level;
			}

			return average / levelBuffer.size();
		}
	}
}
