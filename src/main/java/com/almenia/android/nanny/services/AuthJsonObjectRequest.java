/*
 * Volley JSON request that sends HTTP Basic authorization. getHeaders returns only that header,
 * and AuthStringRequest reuses authHeaders.
 */
package com.almenia.android.nanny.services;

import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthJsonObjectRequest extends JsonObjectRequest {

    public AuthJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return authHeaders();
    }

    /**
     * Builds a new map on each call from USER, a colon and PASSWORD of
     * ServerEndpointAndCredentials. NO_WRAP keeps Base64 from ending the header value with a
     * newline, and getBytes uses the platform default charset.
     */
    static Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String credentials = ServerEndpointAndCredentials.USER + ":" + ServerEndpointAndCredentials.PASSWORD;
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return headers;
    }
}
