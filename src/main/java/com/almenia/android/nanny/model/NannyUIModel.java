/*
 * Single process-wide model that keeps UI and pairing state in the key/value table inherited from
 * KVDBModel and broadcasts changes through public Signal fields. Getters fall back to defaults
 * when a key is absent. Enum values are stored by name and rebuilt with valueOf. Only
 * setThreshold, setLevel and setContact also fire a signal; the other setters just store. Debug
 * switches from DebugModel can override the reported battery level and pro status.
 */
package com.almenia.android.nanny.model;

import android.content.Context;

import com.almenia.android.nanny.NannyUIMode;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.services.connectivity.ConnectivityStatusServiceModel;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateEvent;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateListener;
import com.almenia.android.nanny.services.monitor.signals.AlarmConfirmedEvent;
import com.almenia.android.nanny.services.monitor.signals.ConfirmAlarmListener;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedEvent;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedListener;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateListener;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.ArmNannyEvent;
import com.almenia.android.nanny.services.signals.ArmNannyListener;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.DisarmNannyEvent;
import com.almenia.android.nanny.services.signals.DisarmNannyListener;
import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.MonitoringPauseInfoEvent;
import com.almenia.android.nanny.services.signals.MonitoringPauseInfoListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.ThresholdExcessEvent;
import com.almenia.android.nanny.services.signals.ThresholdExcessListener;
import com.almenia.android.nanny.services.signals.ThresholdUpdateEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateListener;

import java.util.Date;

import lib.signals.Signal;

public class NannyUIModel extends KVDBModel {

    /**
     * Created eagerly in the static block; it still needs connect before any stored value can be
     * read or written.
     */
    private static final NannyUIModel _instance;
    /**
     * Kept only in memory and never written to the table, so it starts at 0 in each new process.
     */
    private double level = 0;

    static {
        _instance = new NannyUIModel();
    }

    public static NannyUIModel instance() {
        return _instance;
    }

    public float getThreshold() {
        return getFloat("threshold", NannyConstants.DEFAULT_THRESHOLD_SETTING);
    }

    public void setPairingState(PairingState pairingState) {
        put("pairingState", pairingState.name());
    }

    /**
     * The value is stored before the event is sent, so listeners that call getThreshold see the
     * new value.
     */
    public void setThreshold(float threshold) {
        put("threshold", threshold);
        thresholdUpdateSignal.send(new ThresholdUpdateEvent.Builder().setThreshold(threshold).build());
    }

    public double getLevel() {
        return level;
    }

    public void setLevel(double level) {
        this.level = level;
        levelUpdateSignal.send(new LevelUpdateEvent.Builder().setLevel(level).build());
    }

    public NannyState getNannyState() {
        return NannyState.valueOf(getString("nannyState", NannyState.UNKNOWN.name()));
    }

    /**
     * Armed means any state other than UNKNOWN, OFF or RECORDING. For example, with nothing stored
     * the state defaults to UNKNOWN and reads as not armed.
     */
    public boolean isArmed() {
        NannyState nannyState = getNannyState();
        return nannyState != NannyState.UNKNOWN
                && nannyState != NannyState.OFF
                && nannyState != NannyState.RECORDING;
    }

    /**
     * A contact exists only when a phone number is stored; the display name falls back to "none".
     */
    public ContactModel getContact() {
        ContactModel contact = null;
        String pn = getString("contactPhoneNumber", null);
        if (pn != null) {
            contact = new ContactModel();
            contact.phoneNumber = pn;
            contact.displayName = getString("contactDisplayName", "none");
        }
        return contact;
    }

    public void setContact(ContactModel contact) {
        // Null values become SQL NULL, which get returns as null, so afterwards getContact yields
        // null and isContactSelected yields false.
        if (contact == null) {
            put("contactPhoneNumber", (String) null);
            put("contactDisplayName", (String) null);
        } else {
            put("contactPhoneNumber", contact.phoneNumber);
            put("contactDisplayName", contact.displayName);
        }
        // The event carries the contact as given, which may be null.
        contactUpdateSignal.send(new ContactUpdateEvent.Builder().setContactModel(contact).build());
    }

    public NannyState getRemoteNannyState() {
        return NannyState.valueOf(getString("remoteNannyState", NannyState.UNKNOWN.name()));
    }

    public void setRemoteNannyState(NannyState nannyState) {
        put("remoteNannyState", nannyState.name());
    }

    public PairingState getPairingState() {
        String s = getString("pairingState", null);
        // A pairing state that was never stored means UNPAIRED.
        return s == null
                ? PairingState.UNPAIRED
                : PairingState.valueOf(s);
    }

    @Override
    protected void onConnected(Context c) {
    }

    public String getClientToken() {
        return getString("clientToken", null);
    }

    public String getPeerToken() {
        return getString("peerToken", null);
    }

    public String getPeerName() {
        return getString("peerName", null);
    }

    public boolean getWasAlarmed() {
        return getBoolean("wasAlarmed", false);
    }

    public long getRemoteMonitoringStarted() {
        return getLong("remoteMonitoringStartedTimestamp", 0);
    }

    public double getRemoteBatteryPercent() {
        // In fake mode the stored value is ignored and a fixed 0.6 is reported.
        return DebugModel.isFakeMode() ? 0.6d : getDouble("remoteBatteryPercent", 0);
    }

    /**
     * Airplane mode is assumed off until a stored value says otherwise.
     */
    public boolean isAirplaneMode() {
        return getBoolean(ConnectivityStatusServiceModel.AIRPLANEMODE_KEY, false);
    }

    /**
     * GSM, like internet below, is assumed present until a stored value says otherwise.
     */
    public boolean isGsmActive() {
        return getBoolean(ConnectivityStatusServiceModel.GSM_EXISTS_KEY, true);
    }

    public boolean isInternetActive() {
        return getBoolean(ConnectivityStatusServiceModel.INTERNET_EXISTS_KEY, true);
    }

    public boolean isProModus() {
        // forcePro wins over the stored flag whenever debugging is enabled.
        return DebugModel.forcePro() ? true : getBoolean("proModus", false);
    }

    public int getNumberOfCallsTriggered() {
        return getInt("numberOfCallsTriggered", 0);
    }

    public long getLastNotification() {
        return getLong("lastNotification", NannyConstants.INITIAL_TIMESTAMP);
    }

    public Date getMonitoringStartedDate() {
        // A missing timestamp yields the epoch rather than null.
        return new Date(getLong("monitoringStartedTimestamp", 0));
    }

    public NannyUIMode getCurrentMode() {
        return NannyUIMode.valueOf(getString("currentMode", NannyUIMode.unknown.name()));
    }

    /**
     * Stores the current UI mode.
     * @param mode the mode to store
     */
    public void setCurrentMode(NannyUIMode mode) {
        put("currentMode", mode.name());
    }

    public String getLastUpgradeDialogShown() {
        // Empty string when no dialog has been recorded.
        return getString("lastUpgradeDialogShown", "");
    }

    public void setLastUpgradeDialogShown(String value) {
        put("lastUpgradeDialogShown", value);
    }

    public boolean isContactSelected() {
        return getContact() != null;
    }

    public final String SENDER_ID = "YOUR_SENDER_ID";

    public long getLastPing() {
        return getLong("lastPing", 0);
    }

    public void setPeerToken(String peerToken) {
        put("peerToken", peerToken);
    }

    public long getStartCount() {
        return getLong("nannyStartCount", 0);
    }

    public void setStartCount(long count) {
        // The count is stored with the long type, matching getStartCount's getLong; a value stored
        // with another type would not be found.
        put("nannyStartCount", count);
    }

    public int getStartCountdownSeconds() {
        // Reads SharedPreferences rather than the table. The value is a numeric string that
        // defaults to 10, and a non-numeric entry makes parseInt throw NumberFormatException.
        // getContext is the context from the latest connect.
        return Integer.parseInt(Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_COUNTDOWN_SECONDS, "10"));
    }

    /**
     * Public ports for listeners. nannyStateUpdateSignal and remoteNannyStateUpdateSignal share
     * one event type and differ only by the field used.
     */
    public final Signal<ConnectivityStatusUpdateEvent, ConnectivityStatusUpdateListener> connectivityStatusUpdatePort = new Signal<>(ConnectivityStatusUpdateEvent.class);
    public final Signal<ContactUpdateEvent, ContactUpdateListener> contactUpdateSignal = new Signal<>(ContactUpdateEvent.class);
    public final Signal<ArmNannyEvent, ArmNannyListener> armNannySignal = new Signal<>(ArmNannyEvent.class);
    public final Signal<DisarmNannyEvent, DisarmNannyListener> disarmNannySignal = new Signal<>(DisarmNannyEvent.class);
    public final Signal<NannyStateUpdateEvent, NannyStateUpdateListener> nannyStateUpdateSignal = new Signal<>(NannyStateUpdateEvent.class);
    public final Signal<NannyStateUpdateEvent, NannyStateUpdateListener> remoteNannyStateUpdateSignal = new Signal<>(NannyStateUpdateEvent.class);
    public final Signal<ThresholdExcessEvent, ThresholdExcessListener> thresholdExcessSignal = new Signal<>(ThresholdExcessEvent.class);
    public final Signal<LevelUpdateEvent, LevelUpdateListener> levelUpdateSignal = new Signal<>(LevelUpdateEvent.class);
    public final Signal<ThresholdUpdateEvent, ThresholdUpdateListener> thresholdUpdateSignal = new Signal<>(ThresholdUpdateEvent.class);
    public final Signal<AlarmConfirmedEvent, ConfirmAlarmListener> alarmConfirmedSignal = new Signal<>(AlarmConfirmedEvent.class);
    public final Signal<IsAlarmedChangedEvent, IsAlarmedChangedListener> isAlarmedChanged = new Signal<>(IsAlarmedChangedEvent.class);
    public final Signal<MonitoringPauseInfoEvent, MonitoringPauseInfoListener> monitoringPauseInfoPort = new Signal<>(MonitoringPauseInfoEvent.class);
    public final Signal<MonitorUpdateEvent, MonitorUpdateListener> monitorUpdatePort = new Signal<>(MonitorUpdateEvent.class);
}
