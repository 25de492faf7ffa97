/*
 * Shows the nanny speech bubble, whose text and look follow the nanny state held in the shared
 * NannyUIModel. While activated, it shows the armed text in the night style. If an alarm has
 * fired, it shows the time of the last notification and the number of calls triggered instead.
 * Otherwise it shows the unarmed text in the day style. The fragment listens to the state signal
 * between onStart and onStop and redraws on each event.
 */
package com.almenia.android.nanny.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NannyBubbleFragment extends Fragment implements
   NannyStateUpdateListener {

  NannyUIModel model = NannyUIModel.instance();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view= inflater.inflate(R.layout.nanny_bubble,null);
    return view;
  }
  @Override
  public void onStart() {
    super.onStart();
    // Subscribes, then applies the current state, so the bubble is right before any event arrives.
    model.nannyStateUpdateSignal.add(this);
    updateUI(model.getNannyState());
  }

  @Override
  public void onStop() {
    super.onStop();
    model.nannyStateUpdateSignal.remove(this);
  }

  @Override
  public void receive(NannyStateUpdateEvent data) {
    updateUI(data.state);
  }

  private void updateUI(NannyState state) {
	  Ln.d("updateUI: " + state);
	  Ln.d("view: " + getView());
    // getView is null before the view exists or after it is destroyed; then only a warning is
    // logged.
    if (getView() != null) {
      TextView speechBubble = (TextView) getView().findViewById(R.id.intro);
      if (state.isActivated()) {
    	  if (model.getWasAlarmed()) {
    		  // The last notification value is used as epoch milliseconds and formatted as a time
    		  // of day in the default locale. The second format argument is the number of calls
    		  // triggered.
    		  speechBubble.setText(getResources().getString(R.string.intro_armedAndTriggered,
    				  SimpleDateFormat.getTimeInstance().format(new Date(model.getLastNotification())),
    				  model.getNumberOfCallsTriggered()));
    	  } else {
    		  speechBubble.setText(getResources().getText(R.string.intro_armed));
    	  }
        // The alpha is set on the background drawable only, so the text itself stays fully opaque.
        speechBubble.getBackground().setAlpha(NannyConstants.NIGHT_ALPHA);
        speechBubble.setTextColor(NannyConstants.NIGHT_TEXT_COLOR);
      } else { 
    	  speechBubble.setText(getResources().getText(R.string.intro_unarmed));
    	  speechBubble.getBackground().setAlpha(NannyConstants.DAY_ALPHA);
        speechBubble.setTextColor(Color.BLACK);
      }
    } else {
      Ln.w("cannot change header, view is null");
    }
  }
}
