/*
 * An event with no payload, Serializable and Parcelable, created through Builder or rebuilt by
 * CREATOR. The builder keeps no state and both constructors store nothing, so every instance is
 * equivalent.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SendAlarmMessageFailureEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		public Builder setNumberOfCallsTriggered(int value) {
			return this;
		}
		
		public SendAlarmMessageFailureEvent build() {
			return new SendAlarmMessageFailureEvent(this);
		}
	}
	
	private SendAlarmMessageFailureEvent(Builder builder) {

	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {

	}
	
	public static final Parcelable.Creator<SendAlarmMessageFailureEvent> CREATOR = new Parcelable.Creator<SendAlarmMessageFailureEvent>() {
        public SendAlarmMessageFailureEvent createFromParcel(Parcel in) {
            return new SendAlarmMessageFailureEvent(in);
        }

        public SendAlarmMessageFailureEvent[] newArray(int size) {
            return new SendAlarmMessageFailureEvent[size];
        }
    };
	
	/**
	 * Reads nothing, matching the empty writeToParcel. Any future field must be written and read
	 * in the same order.
	 */
	private SendAlarmMessageFailureEvent(Parcel in) {
		
	}
}
