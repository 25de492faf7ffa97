/*
 * Shows the contact chosen for calls and lets the user change it while monitoring is not armed. A
 * tap on either bubble opens a number warning dialog when the model is not armed. A picker result
 * under CONTACT_PICKER_RESULT is looked up in the contacts provider, trimmed and stored in the
 * shared model. updateUI shows the model contact or a fallback label, and locks and dims the
 * controls while the nanny state is activated. Contact and state listeners are added in onStart
 * and removed in onStop.
 */
package com.almenia.android.nanny.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.ContactModel;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

public class SelectContactFragment extends Fragment
        implements ContactUpdateListener, NannyStateUpdateListener {
    /**
     * The request code a contact pick must carry to be handled in onActivityResult. Any other code
     * goes to the superclass.
     */
    public static final int CONTACT_PICKER_RESULT = 1001;
    private TextView nameTextView;
    private TextView phoneNumberTextView;
    NannyUIModel model = NannyUIModel.instance();

    View contactTextBubble;

    View contactButtonBubble;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_contact_fragment, null);
        contactTextBubble = view.findViewById(R.id.select_contact_bubble);
        contactButtonBubble =  view.findViewById(R.id.select_contact_button);
        nameTextView = (TextView) view.findViewById(R.id.parent_phone_name);
        phoneNumberTextView = (TextView) view.findViewById(R.id.parent_phone_number);
        contactTextBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While armed, taps on the bubble do nothing.
                if (!model.isArmed() ) {
                    showNumberWarningDialog();
                }
            }
        });
        contactButtonBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!model.isArmed() ) {
                    showNumberWarningDialog();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        model.contactUpdateSignal.add(this);

        model.nannyStateUpdateSignal.add(this);


        // Renders the current model contact and state right away, since the listeners only fire on
        // later changes.
        updateUI(model.getNannyState());


    }

    @Override
    public void onStop() {
        super.onStop();
        model.contactUpdateSignal.remove(this);
        model.nannyStateUpdateSignal.remove(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ln.v("requestCode: " + requestCode);
        switch (requestCode) {
            case CONTACT_PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK) {

                    Cursor cursor = null;
                    // Created before the try so the finally block can check and store it even when
                    // the lookup throws.
                    ContactModel cm = new ContactModel();
                    try {

                        // If the intent or its data is absent, this throws. The exception is
                        // caught below and the finally block still runs with cm as first created.
                        Uri result = data.getData();
                        Ln.v("Got a contact result: " + result.toString());
                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();
                        // query the phone entry with this id
                        cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);
                        // getColumnIndex gives -1 for a column missing from the cursor.
                        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                        int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        // Only the first matching row is read. With no row, cm keeps its initial
                        // fields.
                        if (cursor.moveToFirst()) {
                            cm.phoneNumber = cursor.getString(phoneIdx);
                            Ln.v("Got phoneNo: " + cm.phoneNumber);
                            cm.displayName = cursor.getString(nameIdx);
                            Ln.v("Got phoneName: " + cm.displayName);
                        } else {
                            Ln.w("No results");
                        }
                    } catch (Exception e) {
                        Ln.e("Failed to get phoneNo data", e);
                    } finally {
                        // Trimming, checking and saving happen in finally so they run whether or
                        // not the lookup succeeded. Any failure in this block is logged and the
                        // contact is not saved.
                        try {
                            if (cursor != null) {
                                cursor.close();
                            }

                            // A 25-character name keeps its first 19 characters plus "...", giving
                            // 22. A name of exactly 20 characters is left as is.
                            if (cm.displayName.length() > 20) {
                                cm.displayName = cm.displayName.substring(0, 19);
                                cm.displayName = cm.displayName +  "...";
                            }

                            // An empty name is replaced by the localized unnamed label.
                            if (cm.displayName.length() == 0) {
                                cm.displayName = getResources().getString(R.string.unnamed);
                            }

                            // An empty number shows a toast and returns before setContact, so the
                            // model keeps its previous contact.
                            if (cm.phoneNumber.length() == 0) {
                                Toast.makeText(getActivity(), getResources().getText(R.string.no_number),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            model.setContact(cm);

                            // Redraws directly after storing, using the model's current state.
                            updateUI(model.getNannyState());
                        } catch (Throwable t) {
                            Ln.e("Failed to get phoneNo data", t);
                        }

                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void receive(ContactUpdateEvent data) {
        updateUI(model.getNannyState());
    }

    @Override
    public void receive(NannyStateUpdateEvent data) {
        // Uses the state carried by the event rather than reading it from the model.
        updateUI(data.state);

    }

    private void updateUI(NannyState newState) {

        // Signals can arrive when the view has not been created or has been destroyed, so nothing
        // is drawn without a view.
        if (this.getView() != null) {

            if (model.getContact() != null) {

                // The number is shown wrapped in parentheses, for example "(12345)".
                phoneNumberTextView.setText("(" + model.getContact().phoneNumber + ")");
                // Looks up the same view id that nameTextView holds.
                TextView phoneNameEntry = (TextView) getView().findViewById(R.id.parent_phone_name);
                phoneNameEntry.setText(model.getContact().displayName);

            } else {
                TextView phoneNameEntry = (TextView) getView().findViewById(R.id.parent_phone_name);
                // With no contact set, the label depends on pro mode: the pro default contact text
                // or the no-one text.
                if (model.isProModus()) {
                    phoneNameEntry.setText(getResources().getText(R.string.pro_default_contact));
                } else {
                    phoneNameEntry.setText(getResources().getText(R.string.noone));
                }
            }

            // While activated, both bubbles stop taking clicks, the text bubble and texts take the
            // night alpha and color, and the button bubble is hidden. Otherwise all of this is
            // restored to the day look.
            if (newState.isActivated()) {
                contactTextBubble.setClickable(false);
                contactButtonBubble.setClickable(false);
                contactTextBubble.getBackground().setAlpha(NannyConstants.NIGHT_ALPHA);
                nameTextView.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
                phoneNumberTextView.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
                contactButtonBubble.setVisibility(View.GONE);
            } else {

                contactTextBubble.setClickable(true);
                contactButtonBubble.setClickable(true);
                contactTextBubble.getBackground().setAlpha(NannyConstants.DAY_BUTTON_ALPHA);
                nameTextView.setTextColor(Color.BLACK);
                phoneNumberTextView.setTextColor(Color.BLACK);
                contactButtonBubble.setVisibility(View.VISIBLE);
            }
        } else {
            Ln.w("cannot change header, view is null");
        }
    }

    private void showNumberWarningDialog() {
        NumberWarningDialogFragment numberWarningDialog = new NumberWarningDialogFragment();

        // Unlike the help dialogs, this warning can be closed with back or an outside touch.
        numberWarningDialog.setCancelable(true);
        numberWarningDialog.show(getChildFragmentManager(), "phonenumber_warning_dialog_fragment");
    }
}
