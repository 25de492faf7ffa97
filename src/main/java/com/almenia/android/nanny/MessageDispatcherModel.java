/*
 * Key-value model that returns the stored "clientToken" string, or null when none is stored, and
 * does nothing on connect.
 */
package com.almenia.android.nanny;

import android.content.Context;

import com.almenia.android.nanny.model.KVDBModel;

public class MessageDispatcherModel extends KVDBModel {
	
	public String getClientToken() {
		return getString("clientToken", null);
	}

	@Override
	protected void onConnected(Context context) {
	
	}
}
