/*
 * Parent-side connecting screen that turns the model's connectivity and pairing state into a
 * title, message, icon, progress bar, token field and button. updateUI does all of this mapping;
 * it runs on start, on each connectivity signal, on each pairing-state broadcast and after the
 * user enters a token. Its checks run in a fixed order: airplane mode, no GSM, no internet,
 * rejected peer token, unpairing, timeout, pairing, and otherwise searching. The button sends a
 * pairing-state-change broadcast and a disconnect broadcast for other components to act on.
 */
package com.almenia.android.nanny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateEvent;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateListener;

public class
	 ConnectingFragment
	 extends Fragment
	 implements ConnectivityStatusUpdateListener, View.OnClickListener {
	
	NannyUIModel model = NannyUIModel.instance();
	
	private Button button;
	private EditText tokenInputEditText;
	private TextView progressBarLabel;
	private View connectingTokenBubble;
	private TextView connectingMessageTextView;
	private TextView connectingTitleTextView;
	private View progressBarBubble;
	private ProgressBar progressBar;
	private ImageView icon;
	private BroadcastReceiver pairingStateChangeReceiver;    
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, 
							 Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.connecting, null);
		
		// Adds the header child only when none is already held, since the child fragment manager
		// can restore one after the view is re-created.
		if (getChildFragmentManager().findFragmentById(R.id.connectingHeader) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.connectingHeader, new HeaderFragment());
			ft.commit();
		}
		
		icon = (ImageView) view.findViewById(R.id.connectingIconButton);
		
		progressBar = (ProgressBar) view.findViewById(R.id.connectingProgressbar);
		progressBarBubble = view.findViewById(R.id.connectingProgressBubble);
		connectingTitleTextView = (TextView) view.findViewById(R.id.connectingTitleText);
		connectingMessageTextView = (TextView) view.findViewById(R.id.connectingMessageText);
		connectingTokenBubble = view.findViewById(R.id.connectingTokenInput);
		progressBarLabel = (TextView) view.findViewById(R.id.connectingProgressLabel);
		button = (Button) view.findViewById(R.id.connectingCancelButton);
		button.setOnClickListener(this);

		tokenInputEditText =
			(EditText) view.findViewById(R.id.connectingTokenInputEditText);
		// Only the Done action stores the typed token; returning false leaves the keyboard's
		// default handling of the action in place.
		tokenInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setManualToken(v.getText());
				}
				return false;
			}
		});

		return view;
	}
	
	private void setManualToken(CharSequence text) {
		// Stores the token in the model and re-renders, so a token that isValidToken accepts moves
		// the screen past the token-input branch.
		model.setPeerToken(text.toString());
		updateUI();
	}

	@Override
	public void onStart() {        
		super.onStart();
		// The listener and the receiver are removed again in onStop; the receiver uses the
		// activity context, and onStop unregisters it on that same context.
		model.connectivityStatusUpdatePort.add(this);
		registerForPairingStateChanged();
		updateUI();
	}
	
	@Override
	public void onStop() {
		model.connectivityStatusUpdatePort.remove(this);
		getActivity().unregisterReceiver(pairingStateChangeReceiver);
		super.onStop();
	}
	
	@Override
	public void receive(ConnectivityStatusUpdateEvent event) {
		updateUI();
	}
	
	private void registerForPairingStateChanged() {
		IntentFilter intentFilter =
			new IntentFilter(MessagingService.PAIRING_STATE_CHANGE_INTENT_KEY);
		pairingStateChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Ln.i("connecting received pairing state event: " +
					  model.getPairingState());
				updateUI();
			}
		};
		getActivity().registerReceiver(pairingStateChangeReceiver, intentFilter);   
	}
	
	// this function maps the model-data to the displayed ui:
	private void updateUI() {
		String connectingTitle;
		String connectingMessage;
		// only the airplane branch shows the warning icon
		showWarningIcon(false);

		// The first matching condition wins; for example, with GSM off and no token, the no-GSM
		// text shows and the token field stays hidden.
		if (model.isAirplaneMode() == true) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_airplane);
			connectingMessage = getResources().getString(
					R.string.connecting_text_airplane);
			progressBar(false);
			tokenInput(false, false);
			showButton(false, null);
			showWarningIcon(true);
		} else if (model.isGsmActive() == false) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_nogsm);
			connectingMessage = getResources().getString(
					R.string.connecting_text_nogsm);
			progressBar(false);
			tokenInput(false, false);
			showButton(false, null);
		} else if (model.isInternetActive() == false) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_nointernet);
			connectingMessage = getResources().getString(
					R.string.connecting_text_nointernet);
			progressBar(false);
			tokenInput(false, false);
			showButton(true, getResources().getString(R.string.button_cancel));
		} else if (peerTokenNullOrEmptyOrInvalid()) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_noToken);
			connectingMessage = getResources().getString(
					R.string.connecting_text_noToken);
			progressBar(false);
			tokenInput(true, true);
			showButton(true, getResources().getString(R.string.button_cancel));
		} else if (model.getPairingState().isUnpairing()) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_stopped);
			connectingMessage = getResources().getString(
					R.string.connecting_text_stopped);
			progressBar(false);
			tokenInput(false, false);
			showButton(true, getResources().getString(R.string.button_ok));
		} else if (model.getPairingState().isTimeout()) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_timeout);
			connectingMessage = getResources().getString(
					R.string.connecting_text_timeout);
			progressBar(false);
			tokenInput(false, true);
			showButton(true, getResources().getString(R.string.button_cancel));
		} else if (model.getPairingState() == PairingState.PAIRING) {
			connectingTitle = getResources().getString(
					R.string.connecting_title_searching);
			connectingMessage = getResources()
					.getString(R.string.connecting_text_searching,
							model.getPeerToken());
			progressBar(true);
			tokenInput(false, true);
			showButton(false, getResources().getString(R.string.button_cancel));
		} else {
			connectingTitle = getResources().getString(
					R.string.connecting_title_searching);
			connectingMessage = getResources()
					.getString(R.string.connecting_text_searching,
							model.getPeerToken());
			progressBar(true);
			tokenInput(false, true);
			showButton(true, getResources().getString(R.string.button_cancel));
		}

		connectingTitleTextView.setText(connectingTitle);
		// Messages pass through Html.fromHtml, so HTML markup in the strings and in the inserted
		// peer token is rendered rather than shown as text.
		connectingMessageTextView.setText(Html.fromHtml(connectingMessage));
	}
	
	private void showWarningIcon(boolean show) {
		if(show) {
			icon.setImageResource(R.drawable.warning);
		} else {
			icon.setImageResource(R.drawable.pairing);
		}
	}
	
	/**
	 * A hidden button is GONE, freeing its space, and its label is left untouched, which is why
	 * null is passed as the label then.
	 */
	private void showButton(boolean show, String label) {
		if(show) {
			button.setVisibility(View.VISIBLE);
			button.setText(label);
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	private boolean peerTokenNullOrEmptyOrInvalid() {
		return !MessagingService.isValidToken(model.getPeerToken());
	}
	
	private void progressBar(boolean show) {
		if(show) {
			progressBarBubble.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressBarLabel.setVisibility(View.VISIBLE);
		} else {
			progressBarBubble.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressBarLabel.setVisibility(View.GONE);
		}
	}
	
	private void tokenInput(boolean show, boolean editable) {
		// Only the visible branch refreshes the field from the model; when hidden, the field keeps
		// whatever text it last had.
		if (show) {
			connectingTokenBubble.setVisibility(View.VISIBLE);
			tokenInputEditText.setText(model.getPeerToken());
			tokenInputEditText.setEnabled(editable);
		} else {
			connectingTokenBubble.setVisibility(View.GONE);
			tokenInputEditText.setEnabled(editable);
		}
	}

	@Override
	public void onClick(View v) {
		// Sends two broadcasts through the application context: an empty pairing-state-change
		// intent, which also makes this fragment's own receiver re-render, and a disconnect
		// intent. Neither changes the model here, so any change of pairing state is left to the
		// receivers.
		Ln.d("onDisconnect button connecting fragment clicked");
		Ln.d("set PairingState to UNPAIRED");
		Intent pairingStateIntent =
            new Intent(MessagingService.PAIRING_STATE_CHANGE_INTENT_KEY);
        getActivity().getApplicationContext().sendBroadcast(pairingStateIntent);

		Intent goToBabyModeIntent =
			new Intent(MessagingService.DISCONNECT_EVENT_INTENT_KEY);
		getActivity().getApplicationContext().sendBroadcast(goToBabyModeIntent);
	}

}
