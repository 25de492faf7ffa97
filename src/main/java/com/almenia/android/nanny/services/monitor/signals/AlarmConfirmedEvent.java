/*
 * Represents a confirmation of an alarm as a message with no payload. toJson returns an empty JSON
 * object, and from ignores its argument and builds a fresh instance. The parcel round trip writes
 * and reads nothing. The Builder has only build, which reaches the private constructor.
 */
package com.almenia.android.nanny.services.monitor.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmConfirmedEvent implements Serializable, Parcelable,
		messageContent {
	
	private static final long serialVersionUID = 1L;

	private AlarmConfirmedEvent(Builder builder) {
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		return o;
	}
	
	public static AlarmConfirmedEvent from(JSONObject o) throws JSONException {
		return new Builder().build();
	}

	public static class Builder {
		public AlarmConfirmedEvent build() {
			return new AlarmConfirmedEvent(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}
	
	public static final Parcelable.Creator<AlarmConfirmedEvent> CREATOR
	        = new Parcelable.Creator<AlarmConfirmedEvent>() {
	    // Reads nothing from the parcel, which matches writeToParcel writing nothing for this
	    // type.
	    public AlarmConfirmedEvent createFromParcel(Parcel in) {
	        return new AlarmConfirmedEvent(in);
	    }
	
	    public AlarmConfirmedEvent[] newArray(int size) {
	        return new AlarmConfirmedEvent[size];
	    }
	};
	
	private AlarmConfirmedEvent(Parcel in) {
	}
}
