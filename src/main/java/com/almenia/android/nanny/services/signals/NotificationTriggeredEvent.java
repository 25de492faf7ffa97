/*
 * An event with no data, created only through Builder. It is Serializable only and cannot be
 * written to a Parcel.
 */
package com.almenia.android.nanny.services.signals;

import java.io.Serializable;

public class NotificationTriggeredEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		public NotificationTriggeredEvent build() {
			return new NotificationTriggeredEvent(this);
		}
	}
	
	private NotificationTriggeredEvent(Builder builder) {
		
	}
}
