/*
 * Polls the backend for pending messages with one asynchronous POST to the /getMessages endpoint.
 * The request body carries the client token together with the device identity, pairing state, the
 * nanny and messaging states, and the pro flag, all taken from MessagingServiceModel at call time.
 * A successful JSON response goes straight to MessageDispatcher. Failures, whether from the
 * network or from dispatching, are only logged, and nothing is retried.
 */
package com.almenia.android.nanny.services.messaging;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.MessageDispatcher;
import com.almenia.android.nanny.services.AuthJsonObjectRequest;
import com.almenia.android.nanny.services.ServerEndpointAndCredentials;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesCommand {
    private final MessagingServiceModel model;
    private final RequestQueue requestQueue;
    private final MessageDispatcher dispatcher;

    public GetMessagesCommand(MessagingServiceModel model, RequestQueue requestQueue, MessageDispatcher dispatcher) {
        this.model = model;
        this.requestQueue = requestQueue;
        this.dispatcher = dispatcher;
    }

    public void execute() {
        Ln.d("getting messages ");
        // Without a queue or a client token nothing is sent; each case only logs and returns.
        if (requestQueue == null) {
            Ln.e("FAIL: requestQueue is null");
        } else if (model.getClientToken() == null) {
            Ln.e("FAIL: token is null");
        } else {

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("token", model.getClientToken());
            paramMap.put("nannyDeviceName", model.getNannyDeviceName());
            // getNannyDeviceId creates and stores a random id on its first call, so this line can
            // write to the model.
            paramMap.put("nannyDeviceId", model.getNannyDeviceId());
            paramMap.put("lastNannyState", model.getNannyState().name());
            paramMap.put("lastRemoteNannyState", model.getRemoteNannyState().name());
            // getState() returns the in-memory field that onConnected fills in, so the model must
            // be connected before execute runs or name() has no state to read.
            paramMap.put("lastMessageServiceState", model.getState().name());
            paramMap.put("lastPairingState", model.getPairingState().name());
            // Serialised as the string "true" or "false", so every value in the map is a string.
            paramMap.put("pro", Boolean.toString(model.isProModus()));
            // Built before the request and captured by the error listener, so a failure log shows
            // exactly what was sent.
            final JSONObject requestJson = new JSONObject(paramMap);

            String url = ServerEndpointAndCredentials.getEndpoint() + "/getMessages";
            Ln.i("getMessage:Request POST  " + url + "\n" + requestJson.toString());

            AuthJsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, url, requestJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Ln.i("getMessages:Response: " + response.toString());
                            try {
                                // A JSONException from dispatching is caught and logged with the
                                // raw response.
                                dispatcher.dispatchMessages(response);
                            } catch (JSONException e) {
                                Ln.e(e, "Could not dispatch message: " + e.getMessage() + " : " + response.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Ln.e(error, "error while polling messages  " + requestJson.toString() + "  ERROR: " + error.getMessage());
                        }
                    });
            // add only queues the request. The listeners run later, after execute has already
            // returned.
            requestQueue.add(req);
        }
    }


}
