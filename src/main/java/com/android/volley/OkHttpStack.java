/*
 * Volley HTTP stack that runs each request synchronously through one shared OkHttpClient. It
 * merges the headers, maps Volley's method number to a verb and attaches the body. It then
 * executes the call and copies the status, the headers and the whole body into Volley's
 * HttpResponse.
 */
package com.android.volley;

import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class OkHttpStack extends BaseHttpStack {
    /**
     * The order matches Volley's Request.Method numbers, GET 0 through PATCH 7, so the number
     * indexes the array directly; any other number throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // The copy leaves additionalHeaders unchanged, and putting the request's own headers in
        // second makes them win on equal keys.
        Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // OkHttp rejects a null body for POST, PUT and PATCH and any body for GET and HEAD, so
        // getBody must agree with the method.
        builder.method(METHODS[request.getMethod()], body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body));
        okhttp3.Response response = client.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<Header>();
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        // bytes() reads the whole body into memory and closes it.
        return new HttpResponse(response.code(), responseHeaders, response.body().bytes());
    }
}
