/*
 * Carries no data: an instance only marks that a client was removed, and MessageHandler builds one
 * through the empty Builder on every remove call.
 */
package lib.signals;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ClientDisconnectedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClientDisconnectedEvent(Builder builder) {}

    public static class Builder {
        public Builder() {}

        public ClientDisconnectedEvent build() {
            return new ClientDisconnectedEvent(this);
        }
    }
}
