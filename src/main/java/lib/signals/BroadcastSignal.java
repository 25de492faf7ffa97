/*
 * Broadcasts a Serializable value under the extra "data", with an action built from its runtime
 * class that matches a BroadcastPort for that class; a non-null package limits delivery to that
 * app.
 */
package lib.signals;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class BroadcastSignal<T extends Serializable> {

	private final String applicationPackage;

	public BroadcastSignal(String applicationPackage){
		this.applicationPackage = applicationPackage; 
	}

	public void send(T data, Context context){
		Intent i = new Intent();
		if (applicationPackage != null)
			i.setPackage(applicationPackage);
		i.setAction("__."+data.getClass().getCanonicalName());
		i.putExtra("data", data);
		context.sendBroadcast(i);
	}
}
