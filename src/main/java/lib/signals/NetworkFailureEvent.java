/*
 * Serializable event that carries no data; the private constructor leaves Builder.build, which
 * returns a new instance on each call, as the only way to make one.
 */
package lib.signals;

import java.io.Serializable;

@SuppressWarnings("unused")
public class NetworkFailureEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private NetworkFailureEvent(Builder builder) {}

    public static class Builder {
        public Builder() {}

        public NetworkFailureEvent build() {
            return new NetworkFailureEvent(this);
        }
    }
}
