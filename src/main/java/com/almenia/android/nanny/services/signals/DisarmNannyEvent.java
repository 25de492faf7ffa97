/*
 * An event with no payload that can be sent as a Java serialized object or through an Android
 * Parcel. Both constructors are private, so the only ways to get an instance are Builder.build and
 * CREATOR.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DisarmNannyEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		public DisarmNannyEvent build() {
			return new DisarmNannyEvent(this);
		}
	}
	
	private DisarmNannyEvent(Builder builder) {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}
	
	public static final Parcelable.Creator<DisarmNannyEvent> CREATOR = new Parcelable.Creator<DisarmNannyEvent>() {
        public DisarmNannyEvent createFromParcel(Parcel in) {
            return new DisarmNannyEvent(in);
        }

        public DisarmNannyEvent[] newArray(int size) {
            return new DisarmNannyEvent[size];
        }
    };
    
	/**
	 * Reads nothing, which matches the empty writeToParcel. A field added later must be written
	 * there and read here in the same order.
	 */
	private DisarmNannyEvent(Parcel in) {
		
	}
}
