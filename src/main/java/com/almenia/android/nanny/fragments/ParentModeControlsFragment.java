/*
 * Shows the parent side of monitoring from the shared model. It draws a status text, a sleeping or
 * awake image, the remote battery level, and buttons to confirm an alarm or ask the other device
 * to call back. onStart subscribes to three model signals and onStop removes them, and each
 * callback just redraws through updateUI. A Volley request queue made in onActivityCreated carries
 * the call-back message and is stopped in onDestroyView. Results arriving in onActivityResult are
 * handed on to child fragments.
 */
package com.almenia.android.nanny.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.OkHttpStack;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.SendMessageCommand;
import com.almenia.android.nanny.services.messaging.signals.CallMeBackEvent;
import com.almenia.android.nanny.services.monitor.signals.AlarmConfirmedEvent;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedEvent;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedListener;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

import java.util.Date;

public class ParentModeControlsFragment extends Fragment
        implements NannyStateUpdateListener,
        IsAlarmedChangedListener, MonitorUpdateListener {

    NannyUIModel model = NannyUIModel.instance();
    private View confirmAlarmButton;
    private View callBackButton;
    private TextView infoText;
    private TextView parentBatteryText;
    private TextView callBackInfo;
    private ProgressBar parentBatteryProgressBar;
    private View parentBatteryBubble;
    private ImageView babyStateImage;
    public ParentModeControlsFragment() {

    }
    /**
     * Set in onActivityCreated, which runs after onCreateView, so the call-back click handler
     * reads it at click time rather than capturing it when the listener is built.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the returned view is the layout's own root and is not
        // attached to the container here.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.parentmode_controls_fragment, null);
        infoText = (TextView) view.findViewById(R.id.infoText);
        parentBatteryText = (TextView) view.findViewById(R.id.parentBatteryText);
        infoText.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
        parentBatteryProgressBar = (ProgressBar) view.findViewById(R.id.parent_battery_progressbar);
        // With a max of 100, the progress value reads directly as a percentage.
        parentBatteryProgressBar.setMax(100);
        // updateUI at the end of this method sets the progress again from the same model value.
        parentBatteryProgressBar.setProgress((int) Math.round(model.getRemoteBatteryPercent() * 100.0));
        parentBatteryBubble = view.findViewById(R.id.parentBatteryBubble);
        callBackInfo = (TextView) view.findViewById(R.id.callBackInfoText);
        callBackInfo.setText(Html.fromHtml(getResources().getString(R.string.parent_monitoring_callback_info)));
        callBackInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallBackInfoDialog();
            }
        });
        callBackButton = view.findViewById(R.id.buttonCallBack);
        callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a CallMeBackEvent with the speaker off from the model's peer and client
                // tokens and sends it through this fragment's request queue.
                new SendMessageCommand(
                        model.getPeerToken(),
                        model.getClientToken(),
                        new CallMeBackEvent.Builder().setSpeaker(false).build(),
                        requestQueue).execute();

                // The dialog opens right after execute returns and does not wait for any reply to
                // the message.
                showCallBackDialog();
            }
        });

        babyStateImage = (ImageView) view.findViewById(R.id.babyStateImage);
        confirmAlarmButton = view.findViewById(R.id.confirmAlarmBtn);
        confirmAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming an alarm only sends an event on the model's signal, and whatever
                // listens there handles it.
                model.alarmConfirmedSignal.send(new AlarmConfirmedEvent.Builder().build());

            }
        });
        // Fills the new view from the model at once, before onStart subscribes to updates.
        updateUI();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new queue backed by OkHttpStack is made each time the activity is created.
        // onDestroyView stops it.
        requestQueue = Volley.newRequestQueue(getActivity(), new OkHttpStack());
    }

    @Override
    public void onDestroyView() {
        // onActivityCreated makes a new queue each time the view is created again
        requestQueue.stop();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each signal callback calls updateUI, so listeners are added only while started. The
        // updateUI that follows catches up on any change missed while the fragment was stopped.
        model.remoteNannyStateUpdateSignal.add(this);
        model.isAlarmedChanged.add(this);
        model.monitorUpdatePort.add(this);
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listeners stops the model from calling updateUI on a stopped fragment and
        // from keeping a reference to it.
        model.remoteNannyStateUpdateSignal.remove(this);
        model.isAlarmedChanged.remove(this);
        model.monitorUpdatePort.remove(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ln.v("requestCode: " + requestCode);
        // Child fragments would not otherwise see a result routed to this fragment, so each
        // fragment in the child manager gets the same call.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void receive(NannyStateUpdateEvent data) {
        updateUI();

    }

    @Override
    public void receive(IsAlarmedChangedEvent event) {
        updateUI();
    }

    /**
     * Redraws everything from the model. When wasAlarmed is set, it uses the alarm title and awake
     * image, shows the confirm button and hides the battery bubble. Otherwise it uses the sleep
     * title and image and shows the battery bubble instead of the button.
     */
    private void updateUI() {
        String titleText;
        if (model.getWasAlarmed()) {
            titleText = getResources().getString(R.string.parent_monitoring_title_alarm);
            babyStateImage.setImageResource(R.drawable.aufgewacht);

        } else {
            titleText = getResources().getString(R.string.parent_monitoring_title_sleep);
            babyStateImage.setImageResource(R.drawable.schlaeft_ruhig);
        }
        // The format arguments are, in order: the chosen title, peer name, monitoring start time,
        // last ping time and peer token. The two times are wrapped as Date from millisecond
        // values, and the string resource decides how they print.
        infoText.setText(
                Html.fromHtml(getResources().getString
                        (R.string.parent_monitoring_info_text,
                                titleText,
                                model.getPeerName(),
                                new Date(model.getRemoteMonitoringStarted()),
                                new Date(model.getLastPing()),
                                model.getPeerToken()
                        )));
        if (model.getWasAlarmed()) {
            confirmAlarmButton.setVisibility(View.VISIBLE);
            parentBatteryBubble.setVisibility(View.GONE);
        } else {
            confirmAlarmButton.setVisibility(View.GONE);
            parentBatteryBubble.setVisibility(View.VISIBLE);
        }

        // Math.round returns a long here, which is cast to int. A model value of 57.6 becomes 58
        // for both the bar and the label.
        int percent = (int) Math.round(model.getRemoteBatteryPercent());
        parentBatteryProgressBar.setProgress(percent);
        parentBatteryText.setText(getResources().getString(R.string.parent_battery_label, percent));
    }


    @Override
    public void receive(MonitorUpdateEvent event) {
        updateUI();
    }

    private void showCallBackInfoDialog() {
        HelpDialogFragment helpDialog;
        CharSequence message = getResources().getString(R.string.call_back_help_message, model.getPeerName());
        CharSequence title = getResources().getText(R.string.call_back_help_title);
        helpDialog = new HelpDialogFragment(message, title);

        // Not cancelable, so the back key and touches outside do not close this help dialog.
        helpDialog.setCancelable(false);
        helpDialog.show(getChildFragmentManager(), "help_dialog_fragment");
    }

    public void showCallBackDialog() {
        HelpDialogFragment helpDialog;
        CharSequence message = getResources().getString(R.string.call_back_message, model.getPeerName());
        CharSequence title = getResources().getText(R.string.call_back_title);
        helpDialog = new HelpDialogFragment(message, title);

        helpDialog.setCancelable(false);
        // Uses the same tag as the info dialog, so both go into the child fragment manager under
        // "help_dialog_fragment".
        helpDialog.show(getChildFragmentManager(), "help_dialog_fragment");
    }
}
