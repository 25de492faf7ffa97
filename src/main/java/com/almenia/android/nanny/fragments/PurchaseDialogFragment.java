/*
 * Offers an in-app purchase in a styled dialog. Pressing buy broadcasts a purchase-requested
 * action to this app's package, hides the buttons and message, and shows a waiting bubble. A
 * receiver registered on the activity in onStart dismisses the dialog when a purchase-done
 * broadcast arrives. Cancel only dismisses, and onCreateDialog gives the window a translucent
 * background and no title bar.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;

public class PurchaseDialogFragment extends DialogFragment {


    private Button buyButton;
    private Button cancelButton;
    private View purchaseContactingGoogleBubble;
    /**
     * Refers to the same view as the local message text view in onCreateView. It is kept as a
     * field so showCheckout can hide it.
     */
    private View purchaseMessageTextView;

    private BroadcastReceiver serviceStateReceiver;

    public PurchaseDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart puts the receiver in place before the user can press buy.
        registerForPurchaseDone();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_dialog_fragment, container);
        // Same id as purchaseMessageTextView below. The message is rendered from HTML in the
        // string resource.
        TextView pairingMessageTextView = (TextView) view.findViewById(R.id.purchase_message_textview);
        pairingMessageTextView.setText(Html.fromHtml(getResources().getText(R.string.purchase_dialog_text).toString()));
        purchaseContactingGoogleBubble = view.findViewById(R.id.purchaseContactingGoogleBubble);
        // The waiting bubble stays hidden until buy is pressed.
        purchaseContactingGoogleBubble.setVisibility(View.GONE);
        purchaseMessageTextView = view.findViewById(R.id.purchase_message_textview);

        buyButton = (Button) view.findViewById(R.id.purchaseDialogBuyBtn);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckout();

            }
        });

        cancelButton = (Button) view.findViewById(R.id.purchaseDialogCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseDialogFragment.this.dismiss();
            }
        });
        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // FEATURE_NO_TITLE, requested next, hides this title. requestFeature must come before the
        // framework sets the dialog's content view, which happens after this method.
        dialog.setTitle(R.string.purchase_dialog_title);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Drawable background = new ColorDrawable(Color.parseColor("#0098dc"));
        // On the 0 to 255 alpha scale, 130 leaves the background about half transparent.
        background.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.getWindow().setTitleColor(Color.BLACK);
        return dialog;
    }

    /**
     * Broadcasts the request first and then swaps the dialog into its waiting state. With cancel
     * hidden, the dialog waits for the purchase-done broadcast to close it.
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
        // This action string must match what the purchase handler listens for. setPackage keeps
        // delivery inside this app.
        Intent i = new Intent("com.almenia.purchaseRequested");
        i.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(i);
    }

    private void registerForPurchaseDone() {
        // Any broadcast with this action reaches the receiver below.
        IntentFilter intentFilter = new IntentFilter(
                "com.almenia.purchaseDone");

        serviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Ln.i("received purchase done event: ");
                // Dismisses on any matching broadcast, without reading anything from the intent.
                PurchaseDialogFragment.this.dismiss();
            }
        };
        Ln.d("registerReceiver1 in billing service");
        // Registered on the activity, so delivery depends on that activity's registration.
        getActivity().registerReceiver(serviceStateReceiver, intentFilter);
    }
}
