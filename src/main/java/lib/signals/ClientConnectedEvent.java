/*
 * Carries no data: an instance only marks that a client registered, and MessageHandler builds one
 * through the empty Builder each time a Messenger is added.
 */
package lib.signals;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ClientConnectedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClientConnectedEvent(Builder builder) {}

    public static class Builder {
        public Builder() {}

        public ClientConnectedEvent build() {
            return new ClientConnectedEvent(this);
        }
    }
}
