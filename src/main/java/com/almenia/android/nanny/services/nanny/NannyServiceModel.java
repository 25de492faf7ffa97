/*
 * Persistent model behind NannyService, keeping state, contact, threshold and alarm counters in
 * the KVDBModel key/value store and exposing the signals the service forwards to clients and to
 * the messaging service. setNannyState both stores and announces a change, so the service reacts
 * to every change through nannyStateSignal. startedWaiting lives only in memory, while the
 * countdown length and the SMS switch come from shared preferences.
 */
package com.almenia.android.nanny.services.nanny;

import android.content.Context;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.model.ContactModel;
import com.almenia.android.nanny.model.DebugModel;
import com.almenia.android.nanny.model.KVDBModel;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageListener;
import com.almenia.android.nanny.services.signals.ThresholdExcessEvent;
import com.almenia.android.nanny.services.signals.ThresholdExcessListener;

import lib.signals.Signal;

public class NannyServiceModel extends KVDBModel
{
    /**
     * Stays OFF until onConnected replaces it with the stored value.
     */
    private NannyState nannyState = NannyState.OFF;
    public final Signal<NannyStateUpdateEvent, NannyStateUpdateListener> nannyStateSignal =
            new Signal<NannyStateUpdateEvent, NannyStateUpdateListener>(NannyStateUpdateEvent.class);
    public final Signal<ThresholdExcessEvent, ThresholdExcessListener> thresholdExcessSignal =
            new Signal<ThresholdExcessEvent, ThresholdExcessListener>(ThresholdExcessEvent.class);
    public final Signal<SendAlarmMessageEvent, SendAlarmMessageListener> sendAlarmMessageSignal =
            new Signal<SendAlarmMessageEvent, SendAlarmMessageListener>(SendAlarmMessageEvent.class);
    public final Signal<ContactUpdateEvent, ContactUpdateListener> contactUpdateSignal =
            new Signal<ContactUpdateEvent, ContactUpdateListener>(ContactUpdateEvent.class);

    public NannyState getNannyState()
    {
        return nannyState;
    }

    /**
     * The field is set and stored before the signal fires, so listeners calling getNannyState see
     * the new value; the signal fires even when the value is unchanged.
     */
    public void setNannyState(NannyState value)
    {
        Ln.d("setting nanny state to " + value);
        this.nannyState = value;
        put("nannyState", value.name());

        nannyStateSignal.send(new NannyStateUpdateEvent.Builder().setState(value).build());

    }

    /**
     * Returns null when no phone number is stored; otherwise a new ContactModel each call, with
     * display name "none" when none is stored.
     */
    public ContactModel getContact()
    {
        ContactModel contact = null;
        String pn = getString("contactPhoneNumber", null);
        if (pn != null) {
            contact = new ContactModel();
            contact.phoneNumber = pn;
            contact.displayName = getString("contactDisplayName", "none");
        }
        return contact;
    }


    public float getThreshold()
    {
        return getFloat("threshold", NannyConstants.DEFAULT_THRESHOLD_SETTING);
    }

    public long getLastNotification() {return getLong("lastNotification", NannyConstants.INITIAL_TIMESTAMP);}

    public void setLastNotification(long lastNotification) {put("lastNotification", lastNotification);}

    public int getNumberOfCallsTriggered() {return getInt("numberOfCallsTriggered", 0);}

    public void setNumberOfCallsTriggered(int numberOfCallsTriggered) {put("numberOfCallsTriggered", numberOfCallsTriggered);}

    public int getNumAlarmSMS() {return getInt("numAlarmSMS", 0);}
    public void setNumAlarmSMS(int numAlarmSMS) {
        put("numAlarmSMS", numAlarmSMS);
    }

    /**
     * Not stored, so it is 0 after every restart until a state change sets it again.
     */
    private long startedWaiting = 0;
    public long getStartedWaiting() {
        return startedWaiting;
    }

    public void setStartedWaiting(long startedWaiting) {
        this.startedWaiting = startedWaiting;
    }

    @Override
    protected void onConnected(Context context) {
        // The stored name is turned back into a constant; with nothing stored the state becomes
        // UNKNOWN, and a stored name matching no constant makes valueOf throw
        // IllegalArgumentException.
        this.nannyState = NannyState.valueOf(getString("nannyState", NannyState.UNKNOWN.name()));
    }

    public boolean isSMSEnabled()
    {
        // SMS alarms are on unless the preference is explicitly false.
        return Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_ENABLE_SMS, true);
    }

    public void setStartedArmed(long timestamp)
    {
        put("monitoringStartedTimestamp", timestamp);
    }

    public boolean isProModus()
    {
        // The debug flag overrides the stored value.
        if (DebugModel.forcePro()) return true;
        return getBoolean("proModus", false);
    }

    public int getStartCountdownSeconds() {
        // The preference is stored as a string and defaults to "10"; a non-numeric value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_COUNTDOWN_SECONDS, "10"));
    }


}
