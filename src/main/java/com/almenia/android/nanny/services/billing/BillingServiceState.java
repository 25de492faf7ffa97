/*
 * Lists the billing states recorded in the model; BillingService sets only INIT, READY and
 * V3_NOT_SUPPORTED.
 */
package com.almenia.android.nanny.services.billing;

public enum BillingServiceState {
	INIT, CONNECTING, NOT_AVAILABLE, READY, V3_NOT_SUPPORTED
}
