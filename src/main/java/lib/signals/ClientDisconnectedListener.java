/*
 * Callback for the disconnect event, found by Signal's reflective dispatch because its parameter
 * is exactly ClientDisconnectedEvent.
 */
package lib.signals;

public interface ClientDisconnectedListener {

    public void receive(ClientDisconnectedEvent event);
}
