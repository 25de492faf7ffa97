/*
 * Carries a single double level as an immutable event, created through Builder or rebuilt from a
 * Parcel by CREATOR, and also Java-serializable.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LevelUpdateEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Stays 0.0 when setLevel is never called. There is no range check, so any double,
		 * including NaN, passes through.
		 */
		private double level;
		
		public Builder setLevel(double value) {
			this.level = value;
			return this;
		}
		
		public LevelUpdateEvent build() {
			return new LevelUpdateEvent(this);
		}
	}
	
	public final double level;
	private LevelUpdateEvent(Builder builder) {
		this.level = builder.level;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written as one double, which the Parcel constructor must read back with readDouble to
		// keep the two sides aligned.
		out.writeDouble(level);
	}
	
	public static final Parcelable.Creator<LevelUpdateEvent> CREATOR = new Parcelable.Creator<LevelUpdateEvent>() {
        public LevelUpdateEvent createFromParcel(Parcel in) {
            return new LevelUpdateEvent(in);
        }

        public LevelUpdateEvent[] newArray(int size) {
            return new LevelUpdateEvent[size];
        }
    };
	
	private LevelUpdateEvent(Parcel in) {
		this.level = in.readDouble();
	}
}
