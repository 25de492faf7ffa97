/*
 * Sends an event once to its current listeners and then forgets them all, so each registration
 * covers a single send. Port listeners are called directly, and other listeners are matched by
 * reflection on public one-argument methods whose parameter is exactly the event class. Because it
 * is itself a Port, it can be attached to another signal and fire when that signal next sends.
 */
package lib.signals;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class FireOnceSignal<T, K> implements Port<T> {

    private Set<K> ports;

    private Set<Port<T>> portListeners;

    /**
     * The exact parameter type that reflective dispatch looks for.
     */
    private Class<T> clazz;

    public FireOnceSignal(Class<T> eventClass) {
        clazz = eventClass;
    }

    public void add(K listener) {
        if (ports == null)
            ports = new HashSet<>();
        ports.add(listener);
    }

    public void add(Port<T> listener) {
        if (portListeners == null)
            portListeners = new HashSet<>();
        portListeners.add(listener);
    }

    public void remove(K listener) {
        if (ports != null && ports.contains(listener)) {
            ports.remove(listener);
        }
    }

    public void remove(Port<T> listener) {
        if (portListeners != null && portListeners.contains(listener)) {
            portListeners.remove(listener);
        }
    }

    public void removeAll() {
        if (ports != null)
            ports.clear();
        ports = null;
        if (portListeners != null)
            portListeners.clear();
        portListeners = null;
    }

    // Delivers the event to all listeners, then drops them all.
    public void send(T data) {
        // Port listeners run before reflective ones, and each loop works on a copy, so listeners
        // can change the sets while they are called.
        if (portListeners != null)
            for (Port<T> port : new HashSet<>(portListeners)) {
                port.receive(data);
            }
        if (ports != null){
            for (K port : new HashSet<>(ports)) {
                boolean found = false;
                // The try sits inside the loop, so an exception from one listener still lets the
                // others run.
                try {
                    for (Method m : port.getClass().getMethods()) {
                        if (m.getParameterTypes().length == 1	&& m.getParameterTypes()[0].equals(clazz)) {
                            found = true;
                            m.setAccessible(true);
                            m.invoke(port, data);
                        }
                    }
                    if (!found) {
                        Log.e("SIGNAL",
                                "Listener configured, but no matching function found for event :"
                                        + clazz + " and class "
                                        + port);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing comes after delivery, so a listener added during this send is dropped without
        // being called. Example: after send(a) with two listeners, both get a, and a later send(b)
        // reaches nobody until listeners are added again.
        removeAll();
    }

    @Override
    public void receive(T data) {
        send(data);
    }
}
