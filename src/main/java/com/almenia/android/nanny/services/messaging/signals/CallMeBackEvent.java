/*
 * Carries a single speaker flag as an immutable message payload that can travel as a Parcel,
 * through Java serialization or as JSON. The Builder fixes the value, which is false unless set.
 * toJson writes the flag and from reads it back, so both JSON methods must use the same key.
 */
package com.almenia.android.nanny.services.messaging.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallMeBackEvent implements Serializable, Parcelable, messageContent {
    private static final long serialVersionUID = 1L;
    /**
     * Final and set only through a constructor, so an event never changes after it is built or
     * unparcelled.
     */
    public final boolean speaker;

    public static class Builder {
        private boolean speaker = false;

        public Builder setSpeaker(boolean speaker) {
            this.speaker = speaker;
            return this;
        }

        public CallMeBackEvent build() {
            return new CallMeBackEvent(this);
        }
    }

    private CallMeBackEvent(Builder builder) {
        this.speaker = builder.speaker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0. The Parcel constructor treats only 1 as true, so it must read exactly
        // this one int.
        dest.writeInt(this.speaker ? 1 : 0);
    }

    private CallMeBackEvent(Parcel in) {
        this.speaker = in.readInt() == 1;
    }

    public static final Parcelable.Creator<CallMeBackEvent> CREATOR = new Parcelable.Creator<CallMeBackEvent>() {
        public CallMeBackEvent createFromParcel(Parcel source) {
            return new CallMeBackEvent(source);
        }

        public CallMeBackEvent[] newArray(int size) {
            return new CallMeBackEvent[size];
        }
    };

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // The flag is stored under the key "airplanemode", which from reads as well. A
            // JSONException is only printed, and ret is returned anyway.
            ret.put("airplanemode", speaker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static CallMeBackEvent from(JSONObject src) throws JSONException {
        // getBoolean throws JSONException when the key is missing or its value cannot be read as a
        // boolean, so such a payload yields no event.
        return new CallMeBackEvent.Builder().setSpeaker(src.getBoolean("airplanemode")).build();
    }
}
