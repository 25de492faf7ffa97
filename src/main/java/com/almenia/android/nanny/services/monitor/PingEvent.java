/*
 * Carries a sender token and a peer name as an immutable payload. It can travel as a Parcel,
 * through Java serialization, or as JSON under the keys fromToken and peerName. The Builder's
 * fields are public as well as settable, and build copies them into the event's final fields. from
 * reads both keys and toJson writes both, so the two must stay in step.
 */
package com.almenia.android.nanny.services.monitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PingEvent implements Serializable, Parcelable, messageContent {
    private static final long serialVersionUID = 1L;
    public final String fromToken;
    public final String peerName;

    public static class Builder {
        public String fromToken;
        public String peerName;

        public Builder setFromToken(String fromToken) {
            this.fromToken = fromToken;
            return this;
        }

        public Builder setPeerName(String peerName) {
            this.peerName = peerName;
            return this;
        }

        public PingEvent build() {
            return new PingEvent(this);
        }

    }

    /**
     * Either value may be null if it was never set on the Builder.
     */
    private PingEvent(Builder builder) {
        this.fromToken = builder.fromToken;
        this.peerName = builder.peerName;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // org.json removes a key whose value is null. An event with a null field is therefore
            // written without that key, and from then fails on it.
            ret.put("fromToken", fromToken);
            ret.put("peerName", peerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static PingEvent from(JSONObject src) throws JSONException {
        // getString throws JSONException if either key is missing, so an event is built only when
        // both are present.
        return new PingEvent.Builder()
                .setFromToken(src.getString("fromToken"))
                .setPeerName(src.getString("peerName"))
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as fromToken, then peerName. The Parcel constructor reads in the same order, and
        // writeString and readString carry null values through.
        dest.writeString(this.fromToken);
        dest.writeString(this.peerName);
    }

    private PingEvent(Parcel in) {
        this.fromToken = in.readString();
        this.peerName = in.readString();
    }

    public static final Parcelable.Creator<PingEvent> CREATOR = new Parcelable.Creator<PingEvent>() {
        public PingEvent createFromParcel(Parcel source) {
            return new PingEvent(source);
        }

        public PingEvent[] newArray(int size) {
            return new PingEvent[size];
        }
    };
}
