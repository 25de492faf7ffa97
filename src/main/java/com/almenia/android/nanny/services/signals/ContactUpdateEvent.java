/*
 * Carries a phone number and a display name as an immutable event, built through Builder. It is
 * Java-serializable and can also be flattened into a Parcel. The builder's fields are copied into
 * final fields when build runs. The Parcel form writes and reads the two strings in a fixed order.
 */
package com.almenia.android.nanny.services.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.ContactModel;

import java.io.Serializable;

public class ContactUpdateEvent implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	
	public final String phoneNumber;
	public final String displayName;
	
	
	public static class Builder {
		private String phoneNumber;
		/**
		 * Fields left unset stay null, and Parcel's writeString and readString carry null through
		 * unchanged.
		 */
		private String displayName;
		
		public Builder setPhoneNumber(String value) {
			this.phoneNumber = value;
			return this;
		}
		
		public Builder setDisplayName(String value) {
			this.displayName = value;
			return this;
		}
		
		/**
		 * Copies both values from the model at call time, and a null model throws
		 * NullPointerException. Setter calls made after this one overwrite the copied values.
		 */
		public Builder setContactModel(ContactModel contactModel) {
			this.phoneNumber = contactModel.phoneNumber;
			this.displayName = contactModel.displayName;
			return this;
		}
		
		public ContactUpdateEvent build() {
			return new ContactUpdateEvent(this);
		}
	}
	
	private ContactUpdateEvent(Builder builder) {
		this.phoneNumber = builder.phoneNumber;
		this.displayName = builder.displayName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order matters: the Parcel constructor reads phoneNumber first, then displayName.
		out.writeString(phoneNumber);
		out.writeString(displayName);
	}
	
	public static final Parcelable.Creator<ContactUpdateEvent> CREATOR = new Parcelable.Creator<ContactUpdateEvent>() {
        public ContactUpdateEvent createFromParcel(Parcel in) {
            return new ContactUpdateEvent(in);
        }

        public ContactUpdateEvent[] newArray(int size) {
            return new ContactUpdateEvent[size];
        }
    };
	
	private ContactUpdateEvent(Parcel in) {
		this.phoneNumber = in.readString();
		this.displayName = in.readString();
	}
}
