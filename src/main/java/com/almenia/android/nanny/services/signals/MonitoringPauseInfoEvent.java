/*
 * Carries a count of seconds remaining as an immutable int event. It is built through Builder, is
 * Java-serializable, and is flattened into a Parcel as a single int that CREATOR reads back.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MonitoringPauseInfoEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Defaults to 0 when setSecondsRemaining is not called. No range check is made, so
		 * negative values pass through unchanged.
		 */
		private int secondsRemaining;
		
		public Builder setSecondsRemaining(int value) {
			this.secondsRemaining = value;
			return this;
		}
		
		public MonitoringPauseInfoEvent build() {
			return new MonitoringPauseInfoEvent(this);
		}
	}
	
	public final int secondsRemaining;
	private MonitoringPauseInfoEvent(Builder builder) {
		this.secondsRemaining = builder.secondsRemaining;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written as a single int that the Parcel constructor reads back with readInt. Both sides
		// must change together if fields are added.
		out.writeInt(secondsRemaining);
	}
	
	public static final Parcelable.Creator<MonitoringPauseInfoEvent> CREATOR = new Parcelable.Creator<MonitoringPauseInfoEvent>() {
        public MonitoringPauseInfoEvent createFromParcel(Parcel in) {
            return new MonitoringPauseInfoEvent(in);
        }

        public MonitoringPauseInfoEvent[] newArray(int size) {
            return new MonitoringPauseInfoEvent[size];
        }
    };
	
	private MonitoringPauseInfoEvent(Parcel in) {
		this.secondsRemaining = in.readInt();
	}
}
