/*
 * Shows the live sound level on a progress bar and lets the user set a sensitivity threshold with
 * a seek bar, with both values kept in the shared NannyUIModel singleton. The threshold is stored
 * as a fraction and mapped to seek bar steps through THRESHOLD_BAR_MAX. The level is clamped to
 * 1.0 and mapped through SOUNDLEVEL_BAR_MAX. Between onStart and onStop the fragment listens on
 * the model's level, threshold and state signals. Every threshold change rebuilds the level bar's
 * gradient so its colour bands move with the threshold, and while the state is activated the seek
 * bar is disabled.
 */
package com.almenia.android.nanny.fragments;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.ThresholdUpdateEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateListener;

public class SensitivitySettingFragment extends Fragment implements LevelUpdateListener, ThresholdUpdateListener, NannyStateUpdateListener {
	private static final int ORANGE_COLOR = Color.rgb(224, 117, 14);
	
	private ProgressBar soundLevel;
	private SeekBar thresholdBar;
	private TextView textView;
	private NannyUIModel model = NannyUIModel.instance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sensitivity_setting_bubble, null);
		
		soundLevel = (ProgressBar) view.findViewById(R.id.pb_level_indicator);
		thresholdBar = (SeekBar) view.findViewById(R.id.sb_threshold);
		textView = (TextView) view.findViewById(R.id.outro);
		
		soundLevel.setMax(NannyConstants.SOUNDLEVEL_BAR_MAX);
		thresholdBar.setMax(NannyConstants.THRESHOLD_BAR_MAX);
		updateLevelBarGradient();
		
		thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Progress at the start of a drag, kept so the drag can be undone if it ends while the
			// state is not RECORDING.
			int originalProgress;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				originalProgress = seekBar.getProgress();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// the threshold may only be changed while recording
				if (model.getNannyState() != NannyState.RECORDING){
					seekBar.setProgress(originalProgress);
				} else {
					// The float cast keeps the division from being integer division, which would
					// store 0 for any progress below the maximum; with a maximum of 1000, progress
					// 400 stores 0.4.
					model.setThreshold(seekBar.getProgress() / (float) NannyConstants.THRESHOLD_BAR_MAX);
					Ln.d("new sensitivity value:" + model.getThreshold() + " seekBarProgress:" + seekBar.getProgress() + " THREASHOLDMAX=1000");
					// The gradient's colour stops depend on the threshold, so the drawable is
					// rebuilt to pick up the new value.
					updateLevelBarGradient();
				}
			}

		});
		
		// Brings both bars in line with the model before the view is shown, since no signal has
		// been received yet.
		updateLevel();
		updateThreshold();
		
		return view;
	}

	private void updateThreshold() {
		// Inverse of the mapping in onStopTrackingTouch, truncated by the int cast: with a maximum
		// of 1000, a threshold of 0.4567 gives progress 456.
		thresholdBar.setProgress((int) (model.getThreshold() * NannyConstants.THRESHOLD_BAR_MAX));
		updateLevelBarGradient();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The UI is synced first so that state changes made while the fragment was stopped are
		// shown; the listeners are then registered and stay registered until onStop.
		updateUI(model.getNannyState());
		model.levelUpdateSignal.add(this);
		model.thresholdUpdateSignal.add(this);
		model.nannyStateUpdateSignal.add(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		model.levelUpdateSignal.remove(this);
		model.thresholdUpdateSignal.remove(this);
		model.nannyStateUpdateSignal.remove(this);
	}

	/**
	 * The shader is built lazily in resize and reads the threshold at that point; with threshold
	 * 0.4 the bar is green at 0, yellow at 10%, orange at 30% and red from 40% to the end. The
	 * ClipDrawable shows only the left part up to the progress, so each colour stays tied to its
	 * position on the bar. The old drawable's bounds are copied over so the new one draws at the
	 * same size right away.
	 */
	private void updateLevelBarGradient() {ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
		@Override
		public Shader resize(int width, int height) {
			return new LinearGradient(0, 0, width, 0, new int[] {
					Color.GREEN, Color.YELLOW, ORANGE_COLOR, Color.RED, Color.RED }, new float[] {
					0, 0.25f*model.getThreshold(), 0.75f*model.getThreshold(), model.getThreshold(), 1 }, Shader.TileMode.REPEAT);
		}
	};

	PaintDrawable progressGradientDrawable = new PaintDrawable();
	progressGradientDrawable.setShape(new RectShape());
	progressGradientDrawable.setShaderFactory(shaderFactory);

	final ClipDrawable clipDrawableProgress = new ClipDrawable(progressGradientDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

	Drawable[] progressDrawables = new Drawable[] { new ColorDrawable(0xFFFFFF), clipDrawableProgress, clipDrawableProgress };

	LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
	progressLayerDrawable.setId(0, android.R.id.background);
	progressLayerDrawable.setId(1, android.R.id.progress);
	Drawable existingDrawable = soundLevel.getProgressDrawable();
	Rect bounds = existingDrawable.getBounds();
	soundLevel.setProgressDrawable(progressLayerDrawable);
	soundLevel.getProgressDrawable().setBounds(bounds);
}
	
	@Override
	public void receive(LevelUpdateEvent data) {
		updateLevel();
	}

	private void updateLevel() {
		// Levels above 1.0 are clamped, so loud input fills the bar instead of exceeding its
		// maximum.
		int level = (int) (Math.min(model.getLevel(), 1.0) * NannyConstants.SOUNDLEVEL_BAR_MAX);
		
		// soundLevel is only assigned in onCreateView, so this check covers calls made before the
		// view exists.
		if (soundLevel != null) {
			soundLevel.setProgress(level);
		}
	}

	@Override
	public void receive(ThresholdUpdateEvent data) {
		updateThreshold();
	}
	
	@Override
	public void receive(NannyStateUpdateEvent data) {
		updateUI(data.state);
	}
	
	/**
	 * Does nothing except log a warning when the view is gone. When activated, the seek bar is
	 * locked and the label shows the monitoring start date in night colours; otherwise the seek
	 * bar is enabled and the day styling is restored.
	 */
	private void updateUI(NannyState newState){
		if (getView() != null) {
			View sensitivityBubble = getView().findViewById(R.id.sensitivityBubble);
			if (newState.isActivated()){
				
				thresholdBar.setEnabled(false);
				textView.setText(getResources().getString(R.string.sensitivity_label_armed, model.getMonitoringStartedDate()));
				textView.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
				sensitivityBubble.getBackground().setAlpha(NannyConstants.NIGHT_ALPHA);
			} else {
				thresholdBar.setEnabled(true);
				textView.setText(getResources().getText(R.string.sensitivity_label));
				textView.setTextColor(Color.BLACK);
				sensitivityBubble.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
			}
		}else{
			Ln.w("cannot change header, view is null");
		}
	}
}
