/*
 * Key-value store of what the monitoring side knows about its peer: pairing and messaging state,
 * the peer's last reported nanny state, battery, name, token and timestamps. Enums are stored by
 * name and read back with valueOf. When the key is absent they fall back to UNPAIRED, INIT or
 * UNKNOWN. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
 * setWasAlarmed also fires isAlarmedChanged.
 */
package com.almenia.android.nanny.services.monitor;

import android.content.Context;

import com.almenia.android.nanny.model.KVDBModel;
import com.almenia.android.nanny.services.messaging.MessagingServiceState;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedEvent;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedListener;
import com.almenia.android.nanny.services.nanny.NannyState;

import lib.signals.Signal;

public class MonitorModel extends KVDBModel {

    /**
     * The event is built without setting anything on its Builder, so receivers learn the new value
     * by calling getWasAlarmed.
     */
    public final Signal<IsAlarmedChangedEvent, IsAlarmedChangedListener> isAlarmedChanged = new Signal<IsAlarmedChangedEvent, IsAlarmedChangedListener>(IsAlarmedChangedEvent.class);

    public PairingState getPairingState() {
        String pairingState = getString("pairingState", null);
        if (pairingState == null) {
            return PairingState.UNPAIRED;
        } else {
            return PairingState.valueOf(pairingState);
        }
    }

    public MessagingServiceState getMessagingServiceState() {
        String messagingState = getString("messagingState", null);
        if (messagingState == null) {
            return MessagingServiceState.INIT;
        } else {
            return MessagingServiceState.valueOf(messagingState);
        }
    }

    public NannyState getRemoteNannyState() {
        return NannyState.valueOf(getString("remoteNannyState", NannyState.UNKNOWN.name()));
    }

    public long getLastPing() {
        // 0 means no ping has been recorded. NannyMonitor treats a lastPing more than 60 s in the
        // past as stale, so this default counts as stale at once.
        return getLong("lastPing", 0);
    }

    public void setLastPing(long timestamp) {
        put("lastPing", timestamp);
    }

    public void setRemoteMonitoringStarted(long timestamp) {
        put("remoteMonitoringStartedTimestamp", timestamp);
    }

    public long getRemoteMonitoringStarted() {
        return getLong("remoteMonitoringStartedTimestamp", 0L);
    }

    @Override
    protected void onConnected(Context context) {
    }

    public void setRemoteNannyState(NannyState state) {
        put("remoteNannyState", state.name());
    }

    public void setWasAlarmed(boolean value) {
        put("wasAlarmed", value);
        // Sent after the write, so a listener that reads getWasAlarmed sees the new value. It
        // fires even when the value is unchanged.
        isAlarmedChanged.send(new IsAlarmedChangedEvent.Builder().build());
    }

    public boolean getWasAlarmed() {
        return getBoolean("wasAlarmed", false);
    }

    public void setRemoteBatteryPercent(double remoteBatteryPercent) {
        put("remoteBatteryPercent", remoteBatteryPercent);
    }

    public void setPeerName(String peerName) {
        put("peerName", peerName);
    }

    public String getPeerToken() {
        // null while no token is stored. NannyMonitor then compares each event's token with null,
        // and every MonitorUpdateEvent goes to its warning branch.
        return getString("peerToken", null);
    }
}
