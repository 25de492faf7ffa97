/*
 * Sends Serializable values as in-process broadcasts that LocalBroadcastPort instances of the same
 * class receive. Nothing is sent until setContext has supplied a non-null context, and until then
 * send and sendSync drop the value silently.
 */
package lib.signals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;

public class LocalBroadcastSignal<T extends Serializable> {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * LocalBroadcastManager queues this broadcast and delivers it later on the main thread, while
     * sendSync runs the matching receivers before it returns.
     */
    public void send(T data) {
        if (context != null) {
            Intent i = new Intent();
            i.setAction("__." + data.getClass().getCanonicalName());
            i.putExtra("data", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    public void sendUnchecked(Serializable o) {
        send((T) o);
    }

    public void sendSync(T data) {
        if (context != null) {
            Intent i = new Intent();
            i.setAction("__." + data.getClass().getCanonicalName());
            i.putExtra("data", data);
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(i);
        }
    }
}
