/*
 * Carries one NannyState value and converts it in three ways: to and from a JSON object under the
 * key "state", to and from a Parcel, and through Java serialization. The JSON and Parcel forms
 * store the enum by name() and restore it with valueOf. Renaming a NannyState constant therefore
 * makes data written under the old name unreadable.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;
import com.almenia.android.nanny.services.nanny.NannyState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NannyStateUpdateEvent implements Serializable, Parcelable, messageContent {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		private NannyState state;
		
		public Builder setState(NannyState value) {
			this.state = value;
			return this;
		}
	
		public NannyStateUpdateEvent build() {
			return new NannyStateUpdateEvent(this);
		}
	}
	public final NannyState state;
	
	private NannyStateUpdateEvent(Builder builder) {
		this.state = builder.state;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// A JSONException is printed and swallowed, so the caller still gets an object, possibly
		// without the "state" key. A null state fails earlier with a NullPointerException from
		// name().
		try {
			json.put("state", state.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static NannyStateUpdateEvent from(JSONObject json)
	throws JSONException {
		// Throws JSONException when "state" is missing and IllegalArgumentException when the
		// string matches no NannyState constant.
		return new Builder().setState(NannyState.valueOf(json.getString("state"))).build();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null state throws NullPointerException here. The Parcel constructor reads this string
		// back and passes it to valueOf.
		out.writeString(state.name());
	}
	
	public static final Parcelable.Creator<NannyStateUpdateEvent> CREATOR = new Parcelable.Creator<NannyStateUpdateEvent>() {
        public NannyStateUpdateEvent createFromParcel(Parcel in) {
            return new NannyStateUpdateEvent(in);
        }

        public NannyStateUpdateEvent[] newArray(int size) {
            return new NannyStateUpdateEvent[size];
        }
    };
	
	private NannyStateUpdateEvent(Parcel in) {
		this.state = NannyState.valueOf(in.readString());
	}
}
