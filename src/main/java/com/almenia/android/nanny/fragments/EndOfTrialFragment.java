/*
 * Shows the end-of-trial purchase dialog and hands the purchase off through broadcasts. Pressing
 * buy sends a purchase-requested broadcast and swaps the buttons and message for a waiting bubble.
 * A receiver registered with the activity from onStart to onStop waits for the purchase-done
 * broadcast and then dismisses the dialog. Cancel just dismisses it.
 */
package com.almenia.android.nanny.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;

public class EndOfTrialFragment extends DialogFragment {

	/**
	 * Created anew by registerForPurchaseDone on each onStart, so each onStop unregisters the
	 * receiver from the matching onStart.
	 */
	private BroadcastReceiver serviceStateReceiver;
	private Button buyButton;
	private View purchaseMessageTextView;
	private Button cancelButton;
	private View purchaseContactingGoogleBubble;

	@Override
	public void onStart() {
		super.onStart();
		registerForPurchaseDone();
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(serviceStateReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.purchase_dialog_fragment, container);

		// set purchase message
		TextView textView = (TextView) view.findViewById(R.id.purchase_message_textview);
		// getText returns styled text, and toString drops its spans, so Html.fromHtml styles the
		// raw tags in the resource.
		textView.setText(Html.fromHtml(getResources().getText(R.string.endOfTrial_dialog_text).toString()));

		purchaseContactingGoogleBubble = view.findViewById(R.id.purchaseContactingGoogleBubble);
		// The waiting bubble starts hidden, and only showCheckout makes it visible.
		purchaseContactingGoogleBubble.setVisibility(View.GONE);
		// Same view id as textView above, so this field holds the same message view that checkout
		// hides.
		purchaseMessageTextView = view.findViewById(R.id.purchase_message_textview);
		buyButton = (Button) view.findViewById(R.id.purchaseDialogBuyBtn);
		buyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCheckout();
			}
		});

		cancelButton = (Button) view.findViewById(R.id.purchaseDialogCancelBtn);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// set title
		dialog.setTitle(R.string.purchase_dialog_title);
		// remove default title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// set background
		Drawable backgroundDrawable = new ColorDrawable(Color.parseColor("#0098dc"));
		backgroundDrawable.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
		dialog.getWindow().setTitleColor(Color.BLACK);
		return dialog;
	}

	/**
	 * Sends the request first, then hides cancel, buy and the message and shows the waiting
	 * bubble. Nothing in this class shows those views again.
	 */
	private void showCheckout() {
		broadcastPurchaseRequested();
		cancelButton.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);
		purchaseMessageTextView.setVisibility(View.GONE);
		purchaseContactingGoogleBubble.setVisibility(View.VISIBLE);
	}

	private void broadcastPurchaseRequested() {
		Ln.d("broadcastPurchaseRequested: ");
		// An implicit broadcast, delivered to whatever receivers are registered for this action;
		// no reply is awaited here.
		Intent i = new Intent("com.almenia.purchaseRequested");
		getActivity().sendBroadcast(i);
	}

	private void registerForPurchaseDone() {
		IntentFilter intentFilter = new IntentFilter("com.almenia.purchaseDone");

		// The receiver only closes the dialog and reads nothing from the intent.
		serviceStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Ln.i("received purchase done event: ");
				dismiss();
			}
		};
		Ln.d("registerReceiver1 in billing service");
		// Registered on the activity, so onStop must unregister it from that same activity, as it
		// does.
		getActivity().registerReceiver(serviceStateReceiver, intentFilter);
	}

}
