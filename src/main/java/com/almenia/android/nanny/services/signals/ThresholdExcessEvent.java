/*
 * Carries a single double volume as an immutable event. It is built through Builder, is
 * Java-serializable, and is written to a Parcel as one double that CREATOR reads back.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ThresholdExcessEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Stays 0.0 when setVolume is never called. No range check is applied.
		 */
		private double volume;
		
		public Builder setVolume(double value) {
			this.volume = value;
			return this;
		}
		
		public ThresholdExcessEvent build() {
			return new ThresholdExcessEvent(this);
		}
	}
	public final double volume;
	
	private ThresholdExcessEvent(Builder builder) {
		this.volume = builder.volume;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written as one double, which the Parcel constructor reads back with readDouble. Both
		// sides must stay in step if fields are added.
		out.writeDouble(volume);
	}
	
	public static final Parcelable.Creator<ThresholdExcessEvent> CREATOR = new Parcelable.Creator<ThresholdExcessEvent>() {
        public ThresholdExcessEvent createFromParcel(Parcel in) {
            return new ThresholdExcessEvent(in);
        }

        public ThresholdExcessEvent[] newArray(int size) {
            return new ThresholdExcessEvent[size];
        }
    };
	
	private ThresholdExcessEvent(Parcel in) {
		this.volume = in.readDouble();
	}
}
