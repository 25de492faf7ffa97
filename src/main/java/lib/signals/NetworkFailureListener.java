/*
 * Callback for network failure events, found by reflective dispatch through its exact parameter
 * type.
 */
package lib.signals;

public interface NetworkFailureListener {

    void receive(NetworkFailureEvent event);
}
