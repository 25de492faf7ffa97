/*
 * Receives in-process broadcasts through LocalBroadcastManager for one Serializable event class
 * and hands each value to its listeners by reflection. Unlike BroadcastPort, adding and removing
 * listeners never changes registration: the caller calls activate to register and deactivate to
 * unregister, and listeners get nothing while it is inactive. The action is "__." plus the event
 * class's canonical name, the same string LocalBroadcastSignal builds from the sent value's class.
 */
package lib.signals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class LocalBroadcastPort<T extends Serializable, K> extends BroadcastReceiver {

    private Set<K> ports;
    private Class<T> dataType;
    /**
     * Non-null exactly while registered; activate checks it to skip a second registration.
     */
    private LocalBroadcastManager lbm;

    public LocalBroadcastPort(Class<T> dataType) {
        this.dataType = dataType;
    }

    public void add(K listener) {
        if (ports == null)
            ports = new HashSet<>();
        if (!ports.contains(listener)) {
            ports.add(listener);
        }
    }

    /**
     * Calling this again while registered does nothing, even with another context.
     */
    public void activate(Context context) {
        if (lbm == null) {
            lbm = LocalBroadcastManager.getInstance(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("__." + dataType.getCanonicalName());
            lbm.registerReceiver(this, intentFilter);
        }
    }

    public void remove(K listener) {
        if (ports != null && ports.contains(listener)) {
            ports.remove(listener);
        }
        // An empty set is replaced by null, which onReceive treats as having no listeners; the
        // receiver itself stays registered.
        if (ports != null && ports.size() == 0) {
            ports = null;
        }
    }

    public void removeAll() {
        if (ports != null)
            ports.clear();
        ports = null;
    }

    /**
     * This dereferences lbm, so activate must have run first.
     */
    public void deactivate(Context context) {
        lbm.unregisterReceiver(this);
        lbm = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent i) {
        if (ports != null) {
            // The copy lets a listener remove itself during delivery; the value is read from the
            // extra "data" once for each listener.
            for (K port : new HashSet<>(ports)) {
                sendTo(port, (T) i.getExtras().getSerializable("data"));
            }
        }
    }

    // Invokes every public one-argument method of the listener that takes the event type.
    @SuppressWarnings("unchecked")
    private void sendTo(K port, T data) {
        try {
            boolean found = false;
            // Only a public method whose single parameter is exactly dataType matches, so one
            // taking Serializable is skipped.
            Method[] methods = port.getClass().getMethods();
            for (Method m : methods) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(dataType)) {
                    found = true;
                    m.setAccessible(true);
                    m.invoke(port, data);
                }
            }
            if (!found) {
                Log.e("SIGNAL",
                        "Listener configured, but no matching function found for event :"
                                + dataType + " and class "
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
