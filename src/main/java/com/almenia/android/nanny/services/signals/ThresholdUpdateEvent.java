/*
 * Carries a float threshold as an immutable event. It is built via Builder, is Java-serializable,
 * and is written to a Parcel as one float that CREATOR reads back.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ThresholdUpdateEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		/**
		 * Defaults to 0.5f, so calling build without setThreshold gives a threshold of 0.5.
		 * setThreshold stores into this field, which build copies into threshold.
		 */
		private float sensitivitySetting = 0.5f;
		
		public Builder setThreshold(float value) {
			this.sensitivitySetting = value;
			return this;
		}
		
		public ThresholdUpdateEvent build() {
			return new ThresholdUpdateEvent(this);
		}
	}
	
	public final float threshold;
	
	private ThresholdUpdateEvent(Builder builder) {
		this.threshold = builder.sensitivitySetting;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Read back with readFloat in the Parcel constructor, so both sides must keep the same
		// single-float layout.
		out.writeFloat(threshold);
	}
	
	public static final Parcelable.Creator<ThresholdUpdateEvent> CREATOR = new Parcelable.Creator<ThresholdUpdateEvent>() {
        public ThresholdUpdateEvent createFromParcel(Parcel in) {
            return new ThresholdUpdateEvent(in);
        }

        public ThresholdUpdateEvent[] newArray(int size) {
            return new ThresholdUpdateEvent[size];
        }
    };
	
	private ThresholdUpdateEvent(Parcel in) {
		this.threshold = in.readFloat();
	}
}
