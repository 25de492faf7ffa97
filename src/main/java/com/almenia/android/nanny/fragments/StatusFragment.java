/*
 * Shows a status bubble describing the pairing state, but only while the nanny is activated and in
 * pro mode. Two triggers refresh it: the model's state signal, active between onStart and onStop,
 * and a broadcast receiver for the pairing state change intent, active for the lifetime of the
 * view. Both end up in updateUI, which reads the contact, pairing state, token and peer name from
 * the shared NannyUIModel.
 */
package com.almenia.android.nanny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class StatusFragment extends Fragment implements NannyStateUpdateListener {
	private BroadcastReceiver serviceStateReceiver;
	private TextView textView;
	private NannyUIModel model = NannyUIModel.instance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.status_bubble, null);
		textView = (TextView) view.findViewById(R.id.statusText);
		// The receiver is registered on the activity each time the view is created, and
		// unregistered when the view is destroyed. It ignores the intent's contents and re-reads
		// the state from the model.
		registerForPairingStateChanged();
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so every created view registers and
		// unregisters exactly one receiver.
		getActivity().unregisterReceiver(serviceStateReceiver);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Syncs the bubble with the current state before listening, because updates sent while the
		// fragment was stopped were not received.
		updateUI(model.getNannyState());
		model.nannyStateUpdateSignal.add(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		model.nannyStateUpdateSignal.remove(this);
	}
	
	@Override
	public void receive(NannyStateUpdateEvent data) {
		updateUI(data.state);
	}
	
	private void updateUI(NannyState newState){
		if (getView() != null) {
			View statusBubble = getView().findViewById(R.id.statusBubble);
			// Both conditions must hold; in any other case the bubble is hidden and given the day
			// alpha.
			if (newState.isActivated()
					&& model.isProModus()){
				statusBubble.setVisibility(View.VISIBLE);
				// Falls back to a default contact label and a fixed phone number text when no
				// contact is set, so the format arguments are never null.
				String displayName = (String) this.getResources().getText(R.string.pro_default_contact);
				if (model.getContact() != null){
					displayName = model.getContact().displayName;
				}
				String phoneNumber = "No contact selected";
				if (model.getContact() != null){
					phoneNumber = model.getContact().phoneNumber;
				}
				// Pairing is checked before paired, and any other pairing state shows the
				// not-paired text with the phone number and client token. The strings are rendered
				// as HTML.
				if (model.getPairingState().isPairing()){
					textView.setText(Html.fromHtml(getResources().getString(R.string.status_text_pairing, displayName, model.getClientToken())));
				} else if (model.getPairingState().isPaired()){
					textView.setText(Html.fromHtml(getResources().getString(R.string.status_text_paired, displayName, model.getPeerName())));
				} else {
					textView.setText(Html.fromHtml(getResources().getString(R.string.status_text_not_paired, displayName, phoneNumber, model.getClientToken())));
				}
				textView.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);				
				statusBubble.getBackground().setAlpha(NannyConstants.NIGHT_ALPHA);
			} else {
				statusBubble.setVisibility(View.GONE);
				statusBubble.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
			}
		}else{
			Ln.w("cannot change fragment, view is null");
		}
	}
	
	private void registerForPairingStateChanged(){
		IntentFilter intentFilter = new IntentFilter(MessagingService.PAIRING_STATE_CHANGE_INTENT_KEY);
		serviceStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Ln.i("received pairing state event: " + model.getPairingState());
				updateUI(model.getNannyState());
			}
		};
		getActivity().registerReceiver(serviceStateReceiver, intentFilter);
	}
}
