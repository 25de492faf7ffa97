/*
 * Shows a warning about the phone number, with an extra pro-mode note when the shared NannyUIModel
 * is in pro mode. The OK button opens the system contact picker for phone entries. The pick is
 * started from this fragment with SelectContactFragment's request code, so a result can be matched
 * by that code.
 */
package com.almenia.android.nanny.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.almenia.android.nanny.model.NannyUIModel;

public class NumberWarningDialogFragment extends DialogFragment {

  private Button okButton;
  private TextView numberWarningTextView;
  private TextView numberWarningProTextView;
  NannyUIModel model = NannyUIModel.instance();

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.phonenumber_warning_dialog_fragment,
        container);

    // set Number warning message
    numberWarningTextView = (TextView) view
        .findViewById(R.id.number_warning_textview);
    numberWarningTextView.setText(
    		Html.fromHtml(getResources().getString(R.string.number_warning_dialog_text)));

    // The pro note is only ever made visible here, so the non-pro case depends on the note's
    // default visibility in the layout.
    if (model.isProModus()) {
      numberWarningProTextView = (TextView) view
          .findViewById(R.id.number_warning_pro_textview);
      numberWarningProTextView.setVisibility(View.VISIBLE);
    }
    
    okButton = (Button) view.findViewById(R.id.numberWarningOkBtn);
    okButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        showContactSelectionDialog();
      }

    });

    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // create background
    Drawable backgroundDrawable = new ColorDrawable(Color.parseColor("#0098dc"));
    // With alpha 130 of 255, the background is about half opaque.
    backgroundDrawable.setAlpha(130);

    // set title
    dialog.setTitle(R.string.number_warning_dialog_title);
    // remove default title bar
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(backgroundDrawable);
    dialog.getWindow().setTitleColor(Color.BLACK);

    return dialog;
  }

  /**
   * Builds a pick intent on the phone-number content URI, typed as phone entries, and starts it
   * for a result tagged with the shared request code.
   */
  private void showContactSelectionDialog() {
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    // request code for picking a contact
    startActivityForResult(contactPickerIntent, SelectContactFragment.CONTACT_PICKER_RESULT);
    // The dialog is dismissed right after the picker is launched.
    dismiss();
  }

}
