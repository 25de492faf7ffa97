/*
 * Drives arming and disarming from a single start button and opens the pairing dialog from a
 * connect button. Clicks do not change state directly: they send arm or disarm events on the
 * NannyUIModel's signals. The button's look then follows model.isArmed whenever the state signal
 * fires, and once in onStart. The connect button is hidden while armed.
 */
package com.almenia.android.nanny.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.TrialService;
import com.almenia.android.nanny.services.signals.ArmNannyEvent;
import com.almenia.android.nanny.services.signals.DisarmNannyEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class StartStopFragment extends Fragment implements View.OnClickListener, NannyStateUpdateListener {
	NannyUIModel model = NannyUIModel.instance();
	private View connectButton;
	private Button startButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.startstop, null);
		
		startButton = (Button) view.findViewById(R.id.babyStartButton);
		connectButton = view.findViewById(R.id.babyConnectButton);
		
		startButton.setOnClickListener(this);
		connectButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered before the UI is refreshed so that no state update is missed
		// between the two steps.
		model.nannyStateUpdateSignal.add(this);
		updateUI();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		model.nannyStateUpdateSignal.remove(this);
	}
	
	@Override
	public void onClick(View v) {
		// The checks run in a fixed order. An armed nanny is always disarmed. Pro mode arms
		// without checking for a contact or trial credits. Otherwise a contact is required, and
		// only then are trial credits checked: with credits the nanny is armed, and without them
		// the end-of-trial dialog is shown.
		if (v == startButton) {
			Ln.d("startButton startstopfragemnt clicked");
			if (model.isArmed()) {
				model.disarmNannySignal.send(new DisarmNannyEvent.Builder().build());				
			} else if (model.isProModus()){
				Ln.d("isProModus. Send arm signal");
				model.armNannySignal.send(new ArmNannyEvent.Builder().build());				
			} else if (!model.isContactSelected()){
				Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.provide_number), Toast.LENGTH_LONG).show();
			} else {
				TrialService trialService = new TrialService();
				if (trialService.stillHasTrialCredits()){
					model.armNannySignal.send(new ArmNannyEvent.Builder().build());	
				} else {
					showEndOfTrial();
				}
			}
		} else if (v == connectButton) {
			Ln.d("pairButton startstopfragemnt clicked");
			showPairingDialog();
		}
	}

	@Override
	public void receive(NannyStateUpdateEvent data) {
		Ln.d("NANNY STATE UPDATE to: " + data.state);
		updateUI();
	}
	
	private void updateUI() {
		if(model.isArmed()){
			// The MULTIPLY filter tints the existing button background red instead of replacing
			// it, and the else branch removes the tint again.
			startButton.getBackground().setColorFilter(new PorterDuffColorFilter(Color.rgb(200, 50, 50), PorterDuff.Mode.MULTIPLY));
			startButton.setText(getResources().getText(R.string.l_button_unarm_nanny));
			startButton.setTextColor(getResources().getColor(R.color.startButtonArmedColor));	
			this.connectButton.setVisibility(View.GONE);
		} else {
			// Unlike the armed branch, this branch tolerates a button with no background.
			if (startButton.getBackground() != null){
				startButton.getBackground().setColorFilter(null);
			}
			startButton.setText(getResources().getText(R.string.button_start_label));
			startButton.setTextColor(getResources().getColor(R.color.startButtonUnArmedColor));	
			this.connectButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void showPairingDialog() {
		PairingDialogFragment pairingDialogFragment = new PairingDialogFragment();

		// Show DialogFragment
		pairingDialogFragment.setCancelable(true);
		pairingDialogFragment.show(getActivity().getSupportFragmentManager(), "pairing_dialog_fragment");
	}
	
	public void showEndOfTrial() {
		EndOfTrialFragment endOfTrialFragment = new EndOfTrialFragment();

		// Show DialogFragment
		endOfTrialFragment.setCancelable(false);
		endOfTrialFragment.show(getActivity().getSupportFragmentManager(), "purchase_dialog_fragment");
	}	
}
