/*
 * Wraps a Throwable in an immutable event built through Builder. The class is Serializable but not
 * Parcelable, so it cannot be put into a Parcel.
 */
package com.almenia.android.nanny.services.signals;

import java.io.Serializable;

public class NannyErrorEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	public static class Builder {
		/**
		 * Stays null if setThrowable is never called.
		 */
		private Throwable throwable;
		
		public Builder setThrowable(Throwable value) {
			this.throwable = value;
			return this;
		}
		
		public NannyErrorEvent build() {
			return new NannyErrorEvent(this);
		}
	}
	
	public final Throwable throwable;
	private NannyErrorEvent(Builder builder) {
		this.throwable = builder.throwable;
	}
}
