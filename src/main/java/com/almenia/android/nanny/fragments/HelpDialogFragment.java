/*
 * Shows a help dialog with a caller-supplied title and an HTML message in a scrolling text view,
 * closed by a button. The two-argument constructor stores both values in fields and in the
 * fragment arguments. onCreateView falls back to those arguments when the message field is null.
 * onResume sizes the window and turns on scrolling for the message.
 */
package com.almenia.android.nanny.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almenia.android.nanny.R;

public class HelpDialogFragment extends DialogFragment {

	private TextView messageTextView;


	private TextView helpNannyBubbleText;

	private Button closeButton;

	/**
	 * Raw HTML text; onCreateView converts it with Html.fromHtml.
	 */
	private CharSequence message;

	private CharSequence title;

	/**
	 * This leaves message and title null. Unless the arguments hold them, as for a fragment the
	 * system recreates, message must be set before the view is created, since onCreateView calls
	 * message.toString().
	 */
	public HelpDialogFragment() {
		super();
	}

	public HelpDialogFragment(CharSequence message, CharSequence title) {
		super();
		this.message = message;
		this.title = title;
		// kept in the arguments too, so a fragment the system recreates shows them again
		Bundle args = new Bundle();
		args.putCharSequence("message", message);
		args.putCharSequence("title", title);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.help_dialog_fragment,
				container);
		// The arguments are read only when message is null, so a message set by the constructor or
		// by update takes precedence.
		if (message == null && getArguments() != null) {
			message = getArguments().getCharSequence("message");
			title = getArguments().getCharSequence("title");
		}

		// set help title
		helpNannyBubbleText = (TextView) view
				.findViewById(R.id.helpNannyBubbleText);
		// The title is shown as given and is not parsed as HTML.
		helpNannyBubbleText.setText(title);

		// set help message
		messageTextView = (TextView) view
				.findViewById(R.id.help_message);
		messageTextView.setText(Html.fromHtml(message.toString()));


		closeButton = (Button) view
				.findViewById(R.id.helpDialogCloseBtn);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override 
	public void onResume()
	{
	    super.onResume();
	    // Full screen width, and the height less 200 pixels, so a 1280-pixel-tall screen gives a
	    // 1080-pixel dialog. This runs on every resume, so the current display metrics are used
	    // each time.
	    getDialog().getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels -200);
	    // ScrollingMovementMethod lets the TextView scroll its own text when that text is taller
	    // than the view.
	    messageTextView.setMovementMethod(new ScrollingMovementMethod());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);


		// create background
		Drawable backgroundDrawable = new ColorDrawable(Color.parseColor("#0098dc"));
		backgroundDrawable.setAlpha(130);

		// set title
		dialog.setTitle(R.string.help_dialog_title);
		// remove default title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
		dialog.getWindow().setTitleColor(Color.BLACK);
	
	    return dialog;
	}

	/**
	 * Only the fields change; the views already shown and the arguments keep the old text until
	 * onCreateView runs again.
	 */
	public void update(String message, String title) {
		this.message = message;
		this.title = title;
		
	}
}
