/*
 * Carries no data at all: receiving one is the whole message. Its Parcel, JSON and serialized
 * forms are all empty, and from ignores its source, so any JSON object, even an empty one,
 * produces an event.
 */
package com.almenia.android.nanny.services.messaging.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityStatusUpdateEvent implements Serializable, Parcelable, messageContent {
    private static final long serialVersionUID = 1L;
    public static class Builder {
        public ConnectivityStatusUpdateEvent build() {
            return new ConnectivityStatusUpdateEvent(this);
        }
    }

    private ConnectivityStatusUpdateEvent(Builder builder) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written here, so the Parcel constructor reads nothing. Any field added later
     * needs matching changes in both places and in the Builder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    private ConnectivityStatusUpdateEvent(Parcel in) {

    }

    public static final Parcelable.Creator<ConnectivityStatusUpdateEvent> CREATOR = new Parcelable.Creator<ConnectivityStatusUpdateEvent>() {
        public ConnectivityStatusUpdateEvent createFromParcel(Parcel source) {
            return new ConnectivityStatusUpdateEvent(source);
        }

        public ConnectivityStatusUpdateEvent[] newArray(int size) {
            return new ConnectivityStatusUpdateEvent[size];
        }
    };

    @Override
    public JSONObject toJson() {
        // Always an empty object, since the event has no fields to write.
        JSONObject ret = new JSONObject();
        return ret;
    }

    public static ConnectivityStatusUpdateEvent from(JSONObject src) throws JSONException {
        // src is never read, so this call cannot throw despite its declared JSONException.
        return new ConnectivityStatusUpdateEvent.Builder().build();
    }


}
