/*
 * Shows information after an app update: two HTML text bubbles, a header child fragment, and a
 * configure button. The button calls resetMode on the host MainActivity and records the version in
 * the model as the one whose upgrade dialog has been shown. The version name travels in the
 * fragment's arguments, which onCreateView reads back.
 */
package com.almenia.android.nanny.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;

public class UpdateInfoFragment extends Fragment {
	NannyUIModel model = NannyUIModel.instance();

	private Button configureButton;
	private TextView infoBubbleTextView;
	private String versionName;
	private TextView infoBubble2TextView;

	/**
	 * Used when the system recreates the fragment; versionName comes back from the arguments.
	 */
	public UpdateInfoFragment() {
	}

	public UpdateInfoFragment(String versionName){
		this.versionName = versionName;
		// The version goes into the arguments because onCreateView reads it from there,
		// overwriting the field.
		Bundle args = new Bundle();
		args.putString("versionName", versionName);
		setArguments(args);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_info_fragment, container, false);
		versionName = getArguments().getString("versionName");

		// The child fragment manager may already hold a restored header after recreation, so a new
		// one is added only when none is present, which avoids a duplicate.
		if (getChildFragmentManager().findFragmentById(R.id.updateInfoHeader) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.updateInfoHeader, new HeaderFragment());
			ft.commit();
		}

		infoBubbleTextView = (TextView) view.findViewById(R.id.updateInfoBubble);
		infoBubbleTextView.setText(Html.fromHtml(getResources().getString(R.string.update_info_text_1)));
		infoBubbleTextView.getBackground().setAlpha(NannyConstants.DAY_ALPHA);

		infoBubble2TextView = (TextView) view.findViewById(R.id.updateInfoBubble2);
		infoBubble2TextView.setText(Html.fromHtml(getResources().getString(R.string.update_info_text_2)));
		infoBubble2TextView.getBackground().setAlpha(NannyConstants.DAY_ALPHA);

		configureButton = (Button) view.findViewById(R.id.updateInfoConfigureBtn);
		configureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).resetMode();
				// Stores the version name read in onCreateView.
				model.setLastUpgradeDialogShown(versionName);
			}
		});

		return view;
	}

}
