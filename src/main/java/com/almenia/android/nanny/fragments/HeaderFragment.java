/*
 * Fills the app header: a title with the app version (a pro variant in pro mode), a subtitle, the
 * settings button and day or night colors. updateUI works all of this out from the shared
 * NannyUIModel and the static DebugModel flags. It runs on start, on each nanny state update event
 * and when a billing-model-updated broadcast arrives. The state subscription and the broadcast
 * receiver are added in onStart and removed in onStop. A click on the settings button switches the
 * host activity to its preferences.
 */
package com.almenia.android.nanny.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.NannyPhoneFatalException;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.model.DebugModel;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class HeaderFragment extends Fragment implements NannyStateUpdateListener {

	NannyUIModel model = NannyUIModel.instance();
	private View settingsButton;
	private TextView titleText;
	private DebugModel debugModel;
	

	/**
	 * Recreated on each onStart and registered on the application context.
	 */
	private BroadcastReceiver serviceStateReceiver;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.header, null);
		debugModel = new DebugModel();

		settingsButton = view.findViewById(R.id.bt_off);
		titleText = (TextView) view.findViewById(R.id.header_title);
		
		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
		updateUI(model.getNannyState());
		model.nannyStateUpdateSignal.add(this);
		registerForBillingModelUpdated();
	}

	@Override
	public void onStop() {
		super.onStop();
		model.nannyStateUpdateSignal.remove(this);
		// Unregisters from the application context because that is where onStart registered the
		// receiver; a different context would not know it.
		getActivity().getApplicationContext().unregisterReceiver(serviceStateReceiver);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attached here, after onCreateView has set settingsButton.
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is cast to MainActivity, so a click under any other activity throws
				// ClassCastException.
				if (v.getContext() != null) {
					((MainActivity) HeaderFragment.this.getActivity()).changeToPreferences();
				}
			}
		});
	}

	@Override
	public void receive(NannyStateUpdateEvent data) {
		updateUI(data.state);
	}

	private void updateUI(NannyState newState) {
		if (getView() != null) {
			TextView headerTitle = (TextView) getView().findViewById(R.id.header_title);
			TextView headerSubTitle = (TextView) getView().findViewById(R.id.header_subtitle);
			// Both title strings take the version name as their format argument.
			if (model.isProModus())
				headerTitle.setText(getResources().getString(R.string.headerTitlePro, Util.versionName(getActivity().getApplicationContext())));
			else
				headerTitle.setText(getResources().getString(R.string.headerTitle, Util.versionName(getActivity().getApplicationContext())));
			
			// Debug mode always shows the settings button. Outside baby mode it is hidden. In baby
			// mode it is hidden while activated and shown otherwise, so baby mode, not activated
			// and no debug gives a visible button.
			if (DebugModel.isDebugEnabled()) {
				settingsButton.setVisibility(View.VISIBLE);
			} else if (!model.getCurrentMode().isBaby() ) {
				settingsButton.setVisibility(View.INVISIBLE);
			} else {
				if (newState.isActivated()) {
					settingsButton.setVisibility(View.INVISIBLE);
				} else {
					settingsButton.setVisibility(View.VISIBLE);
				}
			}
			// The night look applies only when activated and in baby mode: the header background
			// is removed and the night text color is used. Every other case gets the white
			// drawable and the day header color.
			if (newState.isActivated() && model.getCurrentMode().isBaby()) {
				getView().findViewById(R.id.header).setBackgroundDrawable(null);
				headerTitle.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
				headerSubTitle.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
			} else {
				getView().findViewById(R.id.header).setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
				headerTitle.setTextColor(NannyConstants.DAY_HEADER_TEXT_COLOR);
				headerSubTitle.setTextColor(NannyConstants.DAY_HEADER_TEXT_COLOR);
			}
			
			// In debug mode the subtitle reads DEBUG, with -FAKEMODE: and the fake mode value
			// appended when fake mode is on.
			if (DebugModel.isDebugEnabled()) {
				String text = "DEBUG";
				if (DebugModel.isFakeMode()) {
					text+= "-FAKEMODE:" + DebugModel.getFakeMode();
				}

				headerSubTitle.setText(text);
			} else {
				headerSubTitle.setText(getResources().getString(R.string.headerSubTitle));
			}
			
			if (DebugModel.isDebugEnabled()) {
				// Each updateUI call in debug mode sets a fresh listener on the title; tapping the
				// title then throws NannyPhoneFatalException with a test message.
				titleText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						throw new NannyPhoneFatalException("TEST EXCEPTION");
					}
				});
			}
		} else {
			Ln.w("cannot change header, view is null");
		}
	}

  /**
   * Any billing-model change calls updateUI again, so the pro or standard title follows the model.
   * onReceive runs on the main thread, so updateUI may touch views directly.
   */
  private void registerForBillingModelUpdated() {
	IntentFilter intentFilter = new IntentFilter(
			"com.almenia.billingModelUpdated");

	serviceStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Ln.i("received billing model updated event");
			updateUI(model.getNannyState());
		}
	};
	getActivity().getApplicationContext().registerReceiver(serviceStateReceiver, intentFilter);
  }

}
