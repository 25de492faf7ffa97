/*
 * Synchronous in-process event dispatch for one event class, and the endpoint that MessageHandler
 * feeds and reads. Listeners come in four kinds: Port objects called directly, plain objects
 * reached by reflection, one-shot plain objects dropped after the next send, and MessageHandlers
 * that forward Parcelable values to remote clients. The argument's static type selects which
 * overload of add and remove is used. Because Signal is itself a Port, one signal can be added to
 * another to relay its events.
 */
package lib.signals;

import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class Signal<T, K> implements Port<T> {

    /**
     * The sets are created lazily and stay null until first needed, so send and remove check for
     * null.
     */
    private Set<K> ports;

    private Set<K> oncePorts;

    private Set<Port<T>> portListeners;

    private Set<MessageHandler> handlers;

    /**
     * The exact class that reflective dispatch requires and that MessageHandler compares incoming
     * values against.
     */
    private Class<T> clazz;

    public Signal(Class<T> eventClass) {
        clazz = eventClass;
    }

    public Class<T> getEventClass() {
        return clazz;
    }

    public void add(K listener) {
        if (ports == null)
            ports = new HashSet<>();
        if (!ports.contains(listener))
            ports.add(listener);
    }

    public void addOnce(K listener) {
        if (oncePorts == null)
            oncePorts = new HashSet<>();
        if (!oncePorts.contains(listener)) {
            oncePorts.add(listener);
        }
    }

    public void add(Port<T> listener) {
        if (portListeners == null)
            portListeners = new HashSet<>();
        if (!portListeners.contains(listener))
            portListeners.add(listener);
    }

    public void add(MessageHandler m) {
        if (handlers == null)
            handlers = new HashSet<>();
        if (!handlers.contains(m))
            handlers.add(m);
    }

    public void remove(K listener) {
        if (ports != null && ports.contains(listener)) {
            ports.remove(listener);
        }
        // remove(K) clears a listener from both the permanent and the one-shot sets.
        if (oncePorts != null && oncePorts.contains(listener)) {
            oncePorts.remove(listener);
        }
    }

    public void remove(Port<T> listener) {
        if (portListeners != null && portListeners.contains(listener)) {
            portListeners.remove(listener);
        }
    }

    public void remove(MessageHandler m) {
        if (handlers != null && handlers.contains(m))
            handlers.remove(m);
    }

    public void removeAll() {
        if (ports != null)
            ports.clear();
        ports = null;
        if (portListeners != null)
            portListeners.clear();
        portListeners = null;
        if (oncePorts != null)
            oncePorts.clear();
        oncePorts = null;
        if (handlers != null)
            handlers.clear();
        handlers = null;
    }

    /**
     * Delivery order is Port listeners, then permanent, then one-shot, then handlers.
     */
    public void send(T data) {
        if (portListeners != null)
            for (Port<T> port : new HashSet<>(portListeners)) {
                port.receive(data);
            }
        if (ports != null)
            for (K port : new HashSet<>(ports)) {
                sendTo(port, data);
            }
        if (oncePorts != null) {
            // Listeners are called from a copy and then the set is dropped, so a listener added
            // with addOnce during this delivery is lost without being called.
            for (K port : new HashSet<>(oncePorts)) {
                sendTo(port, data);
            }
            oncePorts = null;
        }
        if (handlers != null) {
            for (MessageHandler m : handlers) {
                // Non-Parcelable data cannot go into a Bundle and is never sent to handlers.
                if (data instanceof Parcelable)
                    m.send((Parcelable) data);
            }
        }

    }

    // Invokes every public one-argument method of the listener that takes the event type.
    private void sendTo(K port, T data) {
        try {
            boolean found = false;
            // Example: an implementation of ClientConnectedListener has a public
            // receive(ClientConnectedEvent), which matches when clazz is
            // ClientConnectedEvent.class; a method taking Object would not match.
            Method[] methods = port.getClass().getMethods();
            for (Method m : methods) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(clazz)) {
                    found = true;
                    m.setAccessible(true);
                    m.invoke(port, data);
                }
            }
            // A listener with no match only gets a log line, not an exception.
            if (!found) {
                Log.e("SIGNAL",
                        "Listener configured, but no matching function found for event :"
                                + clazz + " and class "
                                + port);
            }
        } catch (IllegalArgumentException e) {
            // Exceptions are printed and not rethrown, so send goes on with the next listener.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receive(T data) {
        send(data);
    }

    /**
     * Lets MessageHandler, which holds only Signal<?, ?>, deliver a value it has already checked
     * to be of the exact event class.
     */
    @SuppressWarnings("unchecked")
    public void receiveUnchecked(Object data) {
        send((T) data);
    }
}
