/*
 * Sends one messageContent object to a peer as a single asynchronous POST to the /sendMessage
 * endpoint. The body wraps the object's JSON with the recipient and sender tokens and the object's
 * canonical class name as its type. Missing inputs or a JSON failure stop the send with only a log
 * entry. Responses and errors are only logged, so the caller never learns whether delivery
 * succeeded.
 */
package com.almenia.android.nanny.services.messaging;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.model.messageContent;
import com.almenia.android.nanny.services.AuthJsonObjectRequest;
import com.almenia.android.nanny.services.ServerEndpointAndCredentials;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageCommand {
    private final RequestQueue requestQueue;

    private final String toToken;
    private final String fromToken;
    private final messageContent o;

    public SendMessageCommand(String toToken, String fromToken, messageContent o, RequestQueue requestQueue) {
        this.toToken = toToken;
        this.fromToken = fromToken;
        this.o = o;
        this.requestQueue = requestQueue;
    }


    public void execute() {
        // Logs before validation, so it writes null when o is null.
        Ln.d("sending message "+ (o == null ? null : o.getClass().getCanonicalName()) + " to peer: " + toToken );
        // The checks run in order and the first missing input wins. For example, a null queue is
        // reported even if the tokens are missing too.
        if (requestQueue == null) {
            Ln.e("FAIL: requestQueue is null");
        } else if (toToken == null) {
            Ln.e("FAIL: peerToken is null");
        } else if (fromToken == null) {
            Ln.e("FAIL: clientToken is null");
        } else if (o == null) {
            Ln.e("FAIL: o is null");
        } else {

            JSONObject requestJson=new JSONObject();
            try {
                // A JSONException from toJson or from any put below skips the request entirely and
                // reaches the catch at the end.
                JSONObject json = o.toJson();

            requestJson.put("toToken", toToken);
            requestJson.put("fromToken", fromToken);
            // The type is the Java canonical class name, so the type string changes if the class
            // is renamed or moved.
            requestJson.put("type",o.getClass().getCanonicalName());
            requestJson.put("message",json);

            String url = ServerEndpointAndCredentials.getEndpoint() + "/sendMessage";
            Ln.i("sendMessage:Request POST  " + url + "\n" + requestJson.toString());

            AuthJsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, url, requestJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Ln.i("sendMessage:Response: " + response.toString());

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every error, of any kind, is logged only at debug level and is not
                            // passed on.
                            Ln.d(error, "ignoring json parse error while message sending "+ o.getClass().getCanonicalName() + "  ERROR: "+error.getMessage());

                        }
                    });
            requestQueue.add(req);

            } catch (JSONException e) {
            e.printStackTrace();
        }
        }
    }


}
