/*
 * Volley string request with the same Basic authorization header as AuthJsonObjectRequest and an
 * optional text body.
 */
package com.almenia.android.nanny.services;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class AuthStringRequest extends StringRequest {
    private final String body;

    public AuthStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return AuthJsonObjectRequest.authHeaders();
    }

    @Override
    public byte[] getBody() {
        // A null body sends none. Otherwise the text goes out as bytes in the platform default
        // charset, under the inherited content type.
        return body == null ? null : body.getBytes();
    }
}
