/*
 * Delivers app-wide broadcasts of one Serializable event class to in-process listeners. A listener
 * is either a Port, called directly, or any object whose public method takes exactly the event
 * class, found by reflection. The receiver registers with the context when the first listener
 * arrives and unregisters when the last one leaves, so registration follows the listener set.
 * BroadcastSignal sends the matching intents: both sides build the action from the class's
 * canonical name and carry the value under the extra "data".
 */
package lib.signals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BroadcastPort<T extends Serializable, K> extends BroadcastReceiver {

	/**
	 * Holds Port and plain listeners in one set, and is null whenever no listener is held; that
	 * null is the cue to unregister.
	 */
	private Set<Object> ports;
	private Class<T> dataType;
	/**
	 * True between registerReceiver and unregisterReceiver, so neither call runs twice for one
	 * receiver.
	 */
	private boolean registered;

	public BroadcastPort(Class<T> dataType){
		this.dataType = dataType;
	}

	public void add(K listener, Context context){
		if (ports == null)
			ports = new HashSet<Object>();
		// A duplicate add is ignored, so activate is reached only for a new listener.
		if (!ports.contains(listener)){
			ports.add(listener);
			activate(context);
		}
	}

	public void add(Port<T> listener, Context context){
		if (ports == null)
			ports = new HashSet<Object>();
		if (!ports.contains(listener)){
			ports.add(listener);
			activate(context);
		}
	}

	private void activate(Context context){
		if (!registered){
			registered = true;
			IntentFilter intentFilter = new IntentFilter();
			// This action must equal the one BroadcastSignal builds from the sent object's runtime
			// class, so an instance of a subclass of dataType carries a different action and is
			// not received here.
			intentFilter.addAction("__."+dataType.getCanonicalName());
			// only senders holding the app's own signature permission reach the ports
			context.registerReceiver(this, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public void remove(K listener, Context context){
		if (ports != null && ports.contains(listener)){
			ports.remove(listener);
		}
		// Dropping the last listener unregisters, so the context should be the one passed to add,
		// since Android tracks dynamic receivers per context.
		if (ports != null && ports.size() == 0){
			ports = null;
			deactivate(context);
		}
	}

	public void remove(Port<T> listener, Context context){
		if (ports != null && ports.contains(listener)){
			ports.remove(listener);
		}
		if (ports != null && ports.size() == 0){
			ports = null;
			deactivate(context);
		}
	}

	public void removeAll(Context context){
		if (ports != null)
			ports.clear();
		ports = null;
		deactivate(context);
	}

	private void deactivate(Context context){
		if (registered)
			context.unregisterReceiver(this);
		registered = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent i) {
		if (ports != null){
			// The loop runs over a copy, so a listener may add or remove listeners while it
			// receives.
			for (Object port : new HashSet<Object>(ports)) {
				if (port instanceof Port)
					((Port<T>) port).receive((T) i.getExtras().getSerializable("data"));
				else
					sendTo(port, (T) i.getExtras().getSerializable("data"));
			}
		}

	}

	// Invokes every public one-argument method of the listener that takes the event type.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void sendTo(Object port, T data) {
		try {
			boolean found = false;
			// The parameter must equal dataType exactly, so a method taking Serializable or Object
			// does not match. The try wraps the whole loop, so an exception stops the remaining
			// methods of this listener only.
			Method[] methods = port.getClass().getMethods();
			for (Method m : methods) {
				if (m.getParameterTypes().length == 1	&& m.getParameterTypes()[0].equals(dataType)) {
					found = true;
					m.setAccessible(true);
					m.invoke(port, data);
				}
			}
			if (!found) {
				Log.e("SIGNAL",
						"Listener configured, but no matching function found for event :"
								+ dataType + " and class "
								+ port.getClass().getCanonicalName());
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
