/*
 * Shows a countdown bubble with a progress bar and a message while monitoring is paused. It also
 * restyles the bubble for a night look when the nanny is activated and a day look otherwise. All
 * data comes from the shared NannyUIModel singleton. onStart applies the current state and adds
 * this fragment as a listener on two signals, and onStop removes it, so events reach the views
 * only while the fragment is started.
 */
package com.almenia.android.nanny.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.MonitoringPauseInfoEvent;
import com.almenia.android.nanny.services.signals.MonitoringPauseInfoListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class CountdownFragment extends Fragment implements MonitoringPauseInfoListener,
		NannyStateUpdateListener {

	NannyUIModel model = NannyUIModel.instance();
	private ProgressBar countdownProgress;
	private TextView messageTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so the view comes back unattached and the fragment manager
		// attaches it.
		View view = inflater.inflate(R.layout.countdown_bubble, null);

		countdownProgress = (ProgressBar) view.findViewById(R.id.countdown_progressbar);
		messageTextView = (TextView) view.findViewById(R.id.countdownTextView);

		// initialize progress bar
		countdownProgress.setMax(model.getStartCountdownSeconds());

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The current state is applied before subscribing, so the bubble is styled correctly even
		// if no update event ever arrives.
		updateUI(model.getNannyState());
		model.monitoringPauseInfoPort.add(this);
		model.nannyStateUpdateSignal.add(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		model.monitoringPauseInfoPort.remove(this);
		model.nannyStateUpdateSignal.remove(this);
	}

	@Override
	public void receive(MonitoringPauseInfoEvent data) {
		// Progress is the elapsed part: with a start of 30 seconds and 12 remaining, the bar shows
		// 18 of 30.
		countdownProgress.setProgress(model.getStartCountdownSeconds() - data.secondsRemaining);
		// The remaining seconds fill the placeholder in the monitoringPause_label format string.
		messageTextView
				.setText(getResources().getString(R.string.monitoringPause_label, data.secondsRemaining));
	}

	@Override
	public void receive(NannyStateUpdateEvent data) {
		updateUI(data.state);
	}

	private void updateUI(NannyState newState) {
		// getView is null before onCreateView returns and after the view is destroyed; in that
		// case only a warning is logged.
		if (getView() != null) {
			View countdownBubble = getView().findViewById(R.id.countdownBubble);
			TextView countdownText = (TextView) getView().findViewById(R.id.countdownTextView);
			// Activated selects the night alpha and night text color; any other state gets the day
			// alpha and black text.
			if (newState.isActivated()) {
				countdownBubble.getBackground().setAlpha(NannyConstants.NIGHT_ALPHA);
				countdownText.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
			} else {
				countdownBubble.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
				countdownText.setTextColor(Color.BLACK);
			}
		} else {
			Ln.w("cannot change countdown bubble, view is null");
		}
	}
}
