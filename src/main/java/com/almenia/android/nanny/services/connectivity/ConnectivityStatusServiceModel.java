/*
 * Stores three connectivity flags (airplane mode, cellular coverage, internet) as booleans in the
 * key-value model. The keys are public so that other models, such as MessagingServiceModel, can
 * read the same entries. Only airplane mode has a getter here.
 */
package com.almenia.android.nanny.services.connectivity;

import android.content.Context;

import com.almenia.android.nanny.model.KVDBModel;

public class ConnectivityStatusServiceModel extends KVDBModel {

    public static final String GSM_EXISTS_KEY = "gsmexists";
    public static final String INTERNET_EXISTS_KEY = "internetexists";
    public static final String AIRPLANEMODE_KEY = "airplanemode";

    @Override
    protected void onConnected(Context context) {

    }

    public boolean isAirplaneMode() {
        return getBoolean(AIRPLANEMODE_KEY, false);
    }

    public void setAirplaneMode(boolean b) {
        put(AIRPLANEMODE_KEY, b);
    }

    public void setGsmExists(boolean gsmExists) {
        put(GSM_EXISTS_KEY, gsmExists);

    }
    public void setInternetExists(boolean internetExists) {
        put(INTERNET_EXISTS_KEY, internetExists);

    }


}
