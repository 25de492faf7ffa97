/*
 * Carries a number of calls triggered as an immutable int event. It is built via Builder, is
 * Java-serializable, and is written to a Parcel as one int that CREATOR reads back.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SendAlarmMessageEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Starts at 0, so calling build without the setter gives an event with
		 * numberOfCallsTriggered equal to zero.
		 */
		private int numberOfCallsTriggered = 0;
		
		public Builder setNumberOfCallsTriggered(int value) {
			this.numberOfCallsTriggered = value;
			return this;
		}
		
		public SendAlarmMessageEvent build() {
			return new SendAlarmMessageEvent(this);
		}
	}
	
	public final int numberOfCallsTriggered;
	
	private SendAlarmMessageEvent(Builder builder) {
		this.numberOfCallsTriggered = builder.numberOfCallsTriggered;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The Parcel constructor reads this back with readInt. The single-field layout must match
		// on both sides.
		out.writeInt(numberOfCallsTriggered);
	}
	
	public static final Parcelable.Creator<SendAlarmMessageEvent> CREATOR = new Parcelable.Creator<SendAlarmMessageEvent>() {
        public SendAlarmMessageEvent createFromParcel(Parcel in) {
            return new SendAlarmMessageEvent(in);
        }

        public SendAlarmMessageEvent[] newArray(int size) {
            return new SendAlarmMessageEvent[size];
        }
    };
	
	private SendAlarmMessageEvent(Parcel in) {
		this.numberOfCallsTriggered = in.readInt();
	}
}
