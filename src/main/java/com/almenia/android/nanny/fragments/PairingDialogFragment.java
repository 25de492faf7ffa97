/*
 * Shows a dialog where the user enters a peer token, prefilled from the shared model. Pressing
 * pair checks the text with MessagingService.isValidToken. A valid token is broadcast to this
 * app's own package under the init-parent-pairing action and the dialog closes. An invalid one
 * shows an error line and leaves the dialog open. Cancel only dismisses, and onCreateDialog
 * restyles the window with a translucent background and no title bar.
 */
package com.almenia.android.nanny.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.MessagingService;

public class PairingDialogFragment extends DialogFragment {

    /**
     * Shared singleton model, read here only to prefill the token field.
     */
    NannyUIModel model = NannyUIModel.instance();

    private Button pairButton;
    private Button cancelButton;

    private TextView pairingMessageTextView;
    private TextView pairingHintTextView;
    private EditText peerTokenEditText;
    private TextView pairingErrorTextView;

    private BroadcastReceiver serviceStateReceiver;

    public PairingDialogFragment() {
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
        View view = inflater.inflate(R.layout.pairing_dialog_fragment, container);

        pairingErrorTextView = (TextView) view.findViewById(R.id.pairing_error_textview);

        pairingMessageTextView = (TextView) view.findViewById(R.id.pairing_message_textview);
        // Html.fromHtml renders markup in the string resource, so the text may carry simple tags.
        pairingMessageTextView.setText(Html.fromHtml(getResources().getText(R.string.pairing_dialog_text).toString()));

        peerTokenEditText = (EditText) view.findViewById(R.id.pairing_peerTokenEditText);
        // Prefilling with the model's peer token means reopening the dialog shows the last known
        // token.
        peerTokenEditText.setText(model.getPeerToken());

        pairingHintTextView = (TextView) view.findViewById(R.id.pairing_hint_textview);
        pairingHintTextView.setText(Html.fromHtml(getResources().getText(R.string.pairing_hint_text).toString()));
        pairButton = (Button) view.findViewById(R.id.pairingDialogPairBtn);

        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so edits made after the view was created are
                // used.
                final String peerToken = peerTokenEditText.getText().toString();

                if (MessagingService.isValidToken(peerToken)) {
                    // Hides any error left from an earlier failed attempt before pairing starts.
                    pairingErrorTextView.setVisibility(View.GONE);
                    initPairing(peerToken);
                } else {
                    // The error string is formatted with the literal "Token" as its one argument.
                    pairingErrorTextView.setText(getResources().getString(R.string.error_not_valid, "Token"));
                    pairingErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton = (Button) view.findViewById(R.id.pairingDialogCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingDialogFragment.this.dismiss();
            }
        });
        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title set here is not shown, since FEATURE_NO_TITLE is requested next.
        // requestFeature only works before the dialog's content view is set, which the framework
        // does after this method returns.
        dialog.setTitle(R.string.purchase_dialog_title);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Drawable background = new ColorDrawable(Color.parseColor("#0098dc"));
        // Drawable alpha runs from 0 to 255, so 130 makes the background about half transparent.
        background.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.getWindow().setTitleColor(Color.BLACK);
        return dialog;
    }

    /**
     * The token goes out in the PEER_TOKEN_EXTRA_KEY extra. Receivers must read that key.
     */
    private void initPairing(String peerToken) {
        Ln.d("pairing dialog, init pairing with token " + peerToken);
        Intent i = new Intent(MessagingService.INIT_PARENT_PAIRING_EVENT_INTENT_KEY);
        i.putExtra(MessagingService.PEER_TOKEN_EXTRA_KEY, peerToken);
        // setPackage limits delivery to receivers inside this app's package.
        i.setPackage(getActivity().getPackageName());
        // sendBroadcast returns without waiting for receivers, so the dialog is dismissed right
        // after sending, whatever the pairing outcome.
        getActivity().getApplicationContext().sendBroadcast(i);
        dismiss();
    }
}
