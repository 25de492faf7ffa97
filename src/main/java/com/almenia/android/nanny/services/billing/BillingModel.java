/*
 * Stores billing flags in the key-value model under fixed keys: subscription support, pro mode,
 * and the billing state.
 */
package com.almenia.android.nanny.services.billing;

import android.content.Context;

import com.almenia.android.nanny.model.KVDBModel;

public class BillingModel extends KVDBModel {
	@Override
	protected void onConnected(Context context) {
	}

	public void setSubscriptionsSupported(boolean supported) {
		put("billingSubscriptionsSupported", supported);
	}

	public void setProModus(boolean proModus) {
		put("proModus", proModus);
	}

	/**
	 * Saves the constant's name; a null state throws NullPointerException before anything is
	 * stored.
	 */
	public void setBillingState(BillingServiceState billingState) {
		put("billingServiceState", billingState.name());
	}
}
