/*
 * Callback for the connect event, found by Signal's reflective dispatch because its parameter is
 * exactly ClientConnectedEvent.
 */
package lib.signals;

public interface ClientConnectedListener {

    public void receive(ClientConnectedEvent event);
}
