/*
 * Contract for processing a JSON message; implementations may throw JSONException on malformed
 * content.
 */
package com.almenia.android.nanny;

import org.json.JSONException;
import org.json.JSONObject;

public interface MessageDispatcher {
    public void dispatchMessages( JSONObject json)  throws JSONException;
}
