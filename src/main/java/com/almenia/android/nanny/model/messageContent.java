/*
 * Contract for message payloads that render themselves as a JSON object.
 */
package com.almenia.android.nanny.model;

import org.json.JSONObject;

public interface messageContent {
    public JSONObject toJson();
}
