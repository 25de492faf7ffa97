/*
 * Holds the client token of a pairing response and moves it to and from JSON under the key
 * clientToken. clientName is a public mutable field that neither the Builder, toJson nor from
 * reads or writes.
 */
package com.almenia.android.nanny.services.messaging.signals;

import com.almenia.android.nanny.model.messageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingMessageResponseEvent implements Serializable, messageContent {
    private static final long serialVersionUID = 1L;
    public final String clientToken;
    public String clientName;

    public static class Builder {
        private String clientToken;

        public Builder setClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public PairingMessageResponseEvent build() {
            return new PairingMessageResponseEvent(this);
        }
    }

    private PairingMessageResponseEvent(Builder builder) {
        this.clientToken = builder.clientToken;
    }

    @Override
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // A null clientToken removes the key instead of writing null, so from cannot read such
            // output back.
            ret.put("clientToken", clientToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static PairingMessageResponseEvent from(JSONObject src) throws JSONException {
        // getString throws JSONException when clientToken is missing, so no event is built without
        // one.
        return new PairingMessageResponseEvent.Builder().setClientToken(src.getString("clientToken")).build();
    }
}
