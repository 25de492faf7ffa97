/*
 * Holds a client token and a peer name for a pairing request. It is built through Builder and
 * converted to and from JSON under the keys clientToken and peerName. Unlike the Parcelable events
 * in this package, it is only Serializable and messageContent.
 */
package com.almenia.android.nanny.services.messaging.signals;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingMessageRequestEvent implements Serializable, messageContent {
    private static final long serialVersionUID = 1L;
    public final String clientToken;
    public final String peerName;

    public static class Builder {
        private String clientToken;
        private String peerName;

        public Builder setClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public Builder setPeerName(String peerName) {
            this.peerName = peerName;
            return this;
        }

        public PairingMessageRequestEvent build() {
            return new PairingMessageRequestEvent(this);
        }
    }

    /**
     * Both values are taken as set on the Builder, and either may be null if its setter was never
     * called.
     */
    private PairingMessageRequestEvent(Builder builder) {
        this.clientToken = builder.clientToken;
        this.peerName = builder.peerName;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // With org.json, putting a null value removes the key. A field left unset is therefore
            // absent from the output, and from would then fail on it.
            ret.put("clientToken", clientToken);
            ret.put("peerName", peerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static PairingMessageRequestEvent from(JSONObject src) throws JSONException {
        // getString throws JSONException if either key is absent. The setters only assign, so
        // their order does not matter.
        return new PairingMessageRequestEvent.Builder()
                .setClientToken(src.getString("clientToken"))
                .setPeerName(src.getString("peerName"))
                .build();
    }

}
