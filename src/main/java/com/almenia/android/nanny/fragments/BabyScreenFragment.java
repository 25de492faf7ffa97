/*
 * Baby-side screen that assembles the header, bubble, contact, sensitivity, status and start/stop
 * child fragments and keeps them in step with the nanny state. Between onStart and onStop it
 * listens to NannyUIModel's state signal and to a billing-updated broadcast, and each event runs
 * updateUI, which rebuilds the sensitivity slot and the teaser. While the state is WAITING, the
 * sensitivity slot shows a countdown instead. Tapping the teaser opens a help dialog in pro mode
 * and a purchase dialog otherwise.
 */
package com.almenia.android.nanny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class BabyScreenFragment
	extends Fragment
	implements NannyStateUpdateListener {
	
	NannyUIModel model = NannyUIModel.instance();
	private TextView teaserText;
	private TextView teaserLink;
	private View teaser;
	private BroadcastReceiver serviceStateReceiver;

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so updates only reach a started fragment; the
		// receiver registered below must also be unregistered in onStop, or the application
		// context keeps referencing this fragment.
		model.nannyStateUpdateSignal.add(this);
		updateUI(model.getNannyState());
		registerForBillingModelUpdated();
	}

	@Override
	public void onStop() {    
		super.onStop();
		model.nannyStateUpdateSignal.remove(this);
		// Unregisters on the same application context the receiver was registered on, as
		// registerForBillingModelUpdated requires.
		getActivity().getApplicationContext().unregisterReceiver(serviceStateReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, 
							 Bundle savedInstanceState) {
		ViewGroup babyscreen =
			(ViewGroup) inflater.inflate(R.layout.babyscreen, null);
		Ln.i("creating new baby screen fragment");
		
		// add child fragments, unless they are still held from before the back stack
		if (getChildFragmentManager().findFragmentById(R.id.header) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.header, new HeaderFragment());
			ft.add(R.id.bubble, new NannyBubbleFragment());
			ft.add(R.id.contact, new SelectContactFragment());
			ft.add(R.id.sensitivity, new SensitivitySettingFragment());
			ft.add(R.id.status, new StatusFragment());
			ft.add(R.id.button, new StartStopFragment());
			ft.commit();
		}

		teaserText = (TextView) babyscreen.findViewById(R.id.teaserText);
		teaserLink = (TextView) babyscreen.findViewById(R.id.teaserLink);
		teaser = babyscreen.findViewById(R.id.teaser);
		// Only the teaser's background is dimmed; updateUI applies DAY_ALPHA again whenever it
		// shows the teaser.
		teaser.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
		teaser.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(model.isProModus()) {
					showProHelpDialog();
				} else {
					showPurchaseDialog();
				}
			}
		});
		
		updateUI(model.getNannyState());

		return babyscreen;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Ln.v("requestCode: " + requestCode);
		// Forwards each result to every child fragment; the list from getFragments can hold null
		// entries, hence the check.
		for(Fragment fragment : getChildFragmentManager().getFragments()) {
			 if(fragment != null) {
				 fragment.onActivityResult(requestCode, resultCode, data);
			 }
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	 }
	
	@Override
	public void receive(NannyStateUpdateEvent data) {
		NannyState newState = data.state;
		Ln.i("received nanny state update event: " + newState);
		updateUI(newState);
	}
	
	private void updateUI(NannyState newState) {
		// The sensitivity slot is replaced on every call, even when the state is unchanged. It
		// gets a fresh SensitivitySettingFragment, or for WAITING a CountdownFragment plus a
		// connectivity warning dialog when pro mode has no internet.
		Fragment target = new SensitivitySettingFragment();

		if(newState == NannyState.WAITING) {
			target = new CountdownFragment();
			if (noInternetAndProfessional()) {
				showProModusInternetWarningDialog();
			}
		}

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Ln.d("replacing fragment");
		ft.replace(R.id.sensitivity, target);
		Ln.d("replaced");
		ft.commit();
		
		// Activated states hide the teaser but keep its space (INVISIBLE). Otherwise, pro mode
		// shows only the tip text with the link GONE, and non-pro mode shows the pro teaser text
		// together with the link.
		if(newState.isActivated()) {
			teaser.setVisibility(View.INVISIBLE);
		} else {
			if(model.isProModus()) {
				teaserLink.setVisibility(View.GONE);
				teaserText.setVisibility(View.VISIBLE);
				teaserText.setText(Html.fromHtml(getResources().getString(R.string.teaser_pro_tip)));
			} else {
				teaserText.setVisibility(View.VISIBLE);
				teaserText.setText(Html.fromHtml(getResources().getString(R.string.teaser_pro)));
				teaserLink.setText(getResources().getText(R.string.teaser_link));
				teaserLink.setVisibility(View.VISIBLE);
			}
			teaser.setVisibility(View.VISIBLE);
			teaser.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
		}
	}
	

	private boolean noInternetAndProfessional() {
		return !model.isInternetActive() && model.isProModus();
	}

	private void showProModusInternetWarningDialog() {
		ConnectivityDialogFragment connectivityDialog = new ConnectivityDialogFragment();
		connectivityDialog.show(getChildFragmentManager(), "connectivity_dialog_fragment");
	}

	private void registerForBillingModelUpdated() {
		// The receiver re-runs updateUI with the model's current state whenever this broadcast
		// arrives, so the teaser follows the model's current pro mode.
		IntentFilter intentFilter = new IntentFilter("com.almenia.billingModelUpdated");
		serviceStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Ln.i("received billing model updated event");
				updateUI(model.getNannyState());
			}
		};
		getActivity().getApplicationContext().registerReceiver(serviceStateReceiver, intentFilter);
	}

	public void showPurchaseDialog() {
		PurchaseDialogFragment purchaseDialogFragment = new PurchaseDialogFragment();
		// Not cancelable, so the dialog closes only through its own controls, not by back press or
		// an outside tap.
		purchaseDialogFragment.setCancelable(false);
		purchaseDialogFragment.show(getChildFragmentManager(), "purchase_dialog_fragment");
	}

	public void showProHelpDialog() {
		CharSequence message = getResources().getText(R.string.pro_help_message);
		CharSequence title = getResources().getText(R.string.pro_help_title);
		HelpDialogFragment helpDialog = new HelpDialogFragment(message, title);
		helpDialog.setCancelable(false);
		helpDialog.show(getChildFragmentManager(), "help_dialog_fragment");
	}
}
