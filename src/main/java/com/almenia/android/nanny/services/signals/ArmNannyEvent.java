/*
 * An event with no payload that can be sent as a Java serialized object or through an Android
 * Parcel. Both constructors are private, so instances come only from the nested Builder or from
 * CREATOR when a Parcel is read back.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ArmNannyEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		public ArmNannyEvent build() {
			return new ArmNannyEvent(this);
		}
	}
	
	private ArmNannyEvent(Builder builder) {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {

	}
	
	public static final Parcelable.Creator<ArmNannyEvent> CREATOR = new Parcelable.Creator<ArmNannyEvent>() {
        public ArmNannyEvent createFromParcel(Parcel in) {
            return new ArmNannyEvent(in);
        }

        public ArmNannyEvent[] newArray(int size) {
            return new ArmNannyEvent[size];
        }
    };
	
	/**
	 * Reads nothing, matching writeToParcel, which writes nothing. Any new field needs a write
	 * there and a read here, in the same order.
	 */
	private ArmNannyEvent(Parcel in) {
		
	}
}
