/*
 * Persists the messaging service's state in the key-value store: pairing progress, client and peer
 * tokens, contact, device id, timestamps and counters. It also reads user settings from shared
 * preferences through Util.getSP. MessagingServiceState is cached in a field that onConnected
 * restores and setState keeps in step with the store. Every other getter reads the store on each
 * call and falls back to a default when no value is stored. The internet and airplane-mode getters
 * read entries under the keys that ConnectivityStatusServiceModel defines.
 */
package com.almenia.android.nanny.services.messaging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.model.ContactModel;
import com.almenia.android.nanny.model.DebugModel;
import com.almenia.android.nanny.model.KVDBModel;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.services.connectivity.ConnectivityStatusServiceModel;
import com.almenia.android.nanny.services.nanny.NannyState;

import java.util.UUID;

public class MessagingServiceModel extends KVDBModel {

    /**
     * Stays null until onConnected or setState assigns it.
     */
    private MessagingServiceState state;

    public MessagingServiceState getState() {
        return state;
    }

    public boolean isInternetActive()
    {
        // Defaults to true, so when no value has been written the internet counts as reachable.
        return getBoolean(ConnectivityStatusServiceModel.INTERNET_EXISTS_KEY, true);
    }
    public boolean getAirplanemode()
    {
        return getBoolean(ConnectivityStatusServiceModel.AIRPLANEMODE_KEY, false);
    }



    public void setState(MessagingServiceState state) {
        Ln.d("setting MessagingServiceState to: " + state.name());
        this.state = state;
        // Stored by name so that onConnected can restore it with valueOf.
        put("messagingState", state.name());
    }

    public void setPairingState(PairingState pairingState) {
        Ln.d("setting pairing state to: " + pairingState);
        put("pairingState", pairingState.name());
    }

    public PairingState getPairingState() {
        String s = getString("pairingState", null);
        // No stored value means UNPAIRED. A stored name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        return s == null ? PairingState.UNPAIRED : PairingState.valueOf(s);
    }

    public NannyState getRemoteNannyState() {
        return NannyState.valueOf(getString("remoteNannyState", NannyState.UNKNOWN.name()));
    }


    /**
     * Returns the package versionCode. The NameNotFoundException is rethrown as an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getClientToken() {
        return getString("clientToken", null);
    }

    public void setClientToken(String clientToken) {
        Ln.d("setting client token");
        put("clientToken", clientToken);
    }

    public String getPeerToken() {
        return getString("peerToken", null);
    }

    public void setPeerToken(String peerToken) {
        put("peerToken", peerToken);
    }

    public void setPeerName(String peerName) {
        put("peerName", peerName);
    }

    public ContactModel getContact() {
        // Returns null when no phone number is stored. A stored number without a display name gets
        // the name "none".
        ContactModel contact = null;
        String pn = getString("contactPhoneNumber", null);
        if (pn != null) {
            contact = new ContactModel();
            contact.phoneNumber = pn;
            contact.displayName = getString("contactDisplayName", "none");
        }
        return contact;
    }

    public NannyState getNannyState() {
        return NannyState.valueOf(getString("nannyState", NannyState.UNKNOWN.name()));
    }

    public boolean isActivationSent() {
        return getBoolean("activationSent", false);
    }

    public void setActivationSent(boolean b) {
        put("activationSent", b);
    }

    @Override
    protected void onConnected(Context context) {
        // Restores the cached state from the store, defaulting to INIT when nothing is stored.
        state = MessagingServiceState.valueOf(getString("messagingState", MessagingServiceState.INIT.name()));

        int currentVersion = getAppVersion(context);
        // Integer.MIN_VALUE marks "never stored", so the first connect always differs from the
        // current version and records it.
        int registeredVersion = getInt("appVersion", Integer.MIN_VALUE);
        if (registeredVersion != currentVersion) {
            Ln.i("App version changed.");
            put("appVersion", getAppVersion(context));
        }

    }

    public long getLastPing() {
        // 0 means no ping has been recorded.
        return getLong("lastPing", 0);
    }

    public void setLastPing(long timestamp) {
        put("lastPing", timestamp);
    }

    public long getPairingStartedTimestamp() {
        return getLong("pairingStarted", 0);
    }

    public void setPairingStartedTimestamp(long timestamp) {
        put("pairingStarted", timestamp);
    }

    public boolean isSmsEnabled() {
        return Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_ENABLE_SMS, true);
    }

    public int getAliveSmsDelayMinutes() {
        // The preference is kept as a string and parsed on every call, with "15" as the default. A
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_ALIVE_SMS_DELAY, "15"));
    }
    public int getStartCountdownSeconds() {
        return Integer.parseInt(Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_COUNTDOWN_SECONDS, "10"));
    }

    public boolean isProModus() {
        // DebugModel.forcePro() overrides the stored flag and makes this always true.
        return DebugModel.forcePro() ? true : getBoolean("proModus", false);
    }

    public String getNannyDeviceId() {
        // The id is created once, on first use, and stored, so every later call returns the same
        // UUID.
        String id = getString("nannyDeviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("nannyDeviceId", id);
        }
        return id;
    }

    public String getNannyDeviceName() {
        // The fallback name is not stored. While the preference is unset, each call returns a new
        // random 8-character suffix, for example NannyPhone- followed by a different suffix every
        // time.
        return Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_NANNY_DEVICE_NAME, "NannyPhone-" + UUID.randomUUID().toString().substring(0, 8));


    }

    public long getMonitoringStarted()
    {

        return getLong("monitoringStartedTimestamp", 0);
    }

    public int getNumberOfCallsTriggered() {
        return getInt("numberOfCallsTriggered", 0);    }
}
