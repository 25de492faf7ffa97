/*
 * Shows a dialog holding a connectivity warning built from an HTML string resource, with one
 * button that closes it. The framework calls onCreateDialog to build the window first, with a
 * partly see-through background and no title bar. It then calls onCreateView to fill that window,
 * and only onCreateView sets the fields.
 */
package com.almenia.android.nanny.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almenia.android.nanny.R;

public class ConnectivityDialogFragment extends DialogFragment {

	private TextView messageTextView;

	private Button okButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When container is non-null the layout is attached to it and container is returned, so
		// the lookups below search that whole tree.
		View view = inflater.inflate(R.layout.connectivity_dialog_fragment,
				container);

		// set connectivity message
		messageTextView = (TextView) view
				.findViewById(R.id.connectivity_message);
		// Html.fromHtml turns the markup in the string resource into styled text, so the resource
		// may hold tags.
		messageTextView.setText(Html.fromHtml(getResources().getString(R.string.connectivity_warning_text)));

		okButton = (Button) view.findViewById(R.id.connectivityWarningConfirmBtn);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Window features are requested here, before onCreateView's view becomes the dialog
		// content, because requestFeature fails once content has been set.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// create background
		Drawable backgroundDrawable = new ColorDrawable(Color.parseColor("#0098dc"));
		// setAlpha takes 0 to 255, so 130 leaves the background about 51% opaque (130/255) and the
		// activity behind it stays visible.
		backgroundDrawable.setAlpha(130);

		// set title
		dialog.setTitle(R.string.connectivity_dialog_title);
		// remove default title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
		dialog.getWindow().setTitleColor(Color.BLACK);

		return dialog;
	}
}
