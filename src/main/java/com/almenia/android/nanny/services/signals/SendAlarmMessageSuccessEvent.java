/*
 * Carries a single online flag as an immutable event. It is built through Builder, is
 * Java-serializable, and is flattened into a Parcel as an int that CREATOR turns back into a
 * boolean.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SendAlarmMessageSuccessEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Starts false, so calling build without setOnline gives an event with online set to
		 * false.
		 */
		private boolean online = false;

		public Builder setOnline(boolean value) {
			this.online = value;
			return this;
		}
		
		public SendAlarmMessageSuccessEvent build() {
			return new SendAlarmMessageSuccessEvent(this);
		}
	}
	
	public final boolean online;
	
	private SendAlarmMessageSuccessEvent(Builder builder) {
		this.online = builder.online;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flag is stored as the int 1 for true or 0 for false.
		out.writeInt(online ? 1 : 0);
	}
	
	public static final Parcelable.Creator<SendAlarmMessageSuccessEvent> CREATOR = new Parcelable.Creator<SendAlarmMessageSuccessEvent>() {
        public SendAlarmMessageSuccessEvent createFromParcel(Parcel in) {
            return new SendAlarmMessageSuccessEvent(in);
        }

        public SendAlarmMessageSuccessEvent[] newArray(int size) {
            return new SendAlarmMessageSuccessEvent[size];
        }
    };
	
	private SendAlarmMessageSuccessEvent(Parcel in) {
		// Only exactly 1 maps to true. Any other int read back, such as 0 or 2, gives false.
		this.online = in.readInt() == 1;
	}
}
