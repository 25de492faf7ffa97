/*
 * Links Signals across processes over Android Messengers. An incoming message either registers or
 * unregisters a reply Messenger as a client, or carries a Parcelable that goes to every Signal in
 * portmap whose event class equals the value's class. Outgoing values come from Signals passed to
 * addSignal, which wrap them in a Bundle and send a copy to every client. Client arrival and
 * departure are reported through the two public signals.
 */
package lib.signals;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.almenia.android.nanny.Ln;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MessageHandler extends Handler {

    /**
     * Both ends must use these what codes, as ServiceConnector does when it registers and
     * unregisters.
     */
    public static final int MSG_REGISTER_CLIENT = 3110;
    public static final int MSG_UNREGISTER_CLIENT = 333;

    /**
     * Signals that take incoming data, matched against each value by exact event class.
     */
    private List<Signal<?, ?>> portmap = new ArrayList<>();
    /**
     * Reply Messengers of connected peers; registering the same Messenger twice keeps one entry
     * but still fires clientConnectedSignal.
     */
    private HashSet<Messenger> clients = new HashSet<>();

    public final Signal<ClientConnectedEvent, ClientConnectedListener> clientConnectedSignal = new Signal<>(ClientConnectedEvent.class);
    public final Signal<ClientDisconnectedEvent, ClientDisconnectedListener> clientDisconnectedSignal = new Signal<>(ClientDisconnectedEvent.class);

    private final boolean caching;
    /**
     * Created lazily by send and set back to null once flushed.
     */
    private ArrayDeque<Message> queue;
    private Context context;
    private final String name;

    /**
     * Only the application context is kept, and its class loader is later needed to unparcel the
     * app's own classes.
     */
    public void setContext(Context context) {
        if (context == null) {
            this.context = null;
        } else {
            this.context = context.getApplicationContext();
        }
    }

    public MessageHandler(boolean caching, String name) {
        this.caching = caching;
        this.name = name;
    }

    @SuppressWarnings("unused")
    public int numClients() {
        return clients.size();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                Ln.d(name + ": registering client");
                add(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                Ln.d(name + ": unregistering client");
                remove(msg.replyTo);
                break;
            case 666:
                // Data message: forward the parcelable to every signal registered for its class.
                if (context != null) {
                    // Without the app's class loader the Bundle cannot rebuild the app's own
                    // Parcelable classes.
                    msg.getData().setClassLoader(context.getClassLoader());
                    Parcelable data = msg.getData().getParcelable("data");
                    if (data == null)
                        Ln.e(name + ": data NULL");
                    else
                        for (Signal<?, ?> signal : portmap) {
                            // The match is on exact class, so a signal for a superclass or
                            // interface of the value gets nothing, while several signals for the
                            // same class all receive it.
                            if (signal.getEventClass().equals(data.getClass())) {
                                signal.receiveUnchecked(data);
                            }
                        }
                } else {
                    Ln.e(name + ": Context not set!");
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    public void add(Messenger msg) {
        // The client is added before the flush, so send sees a non-empty set and delivers instead
        // of queueing again.
        clients.add(msg);
        if (queue != null) {
            while (!queue.isEmpty()) {
                send(queue.removeFirst());
            }
            queue = null;
        }
        clientConnectedSignal.send(new ClientConnectedEvent.Builder().build());
    }

    public void remove(Messenger msg) {
        // Removing an unknown Messenger still fires the disconnect signal.
        clients.remove(msg);
        clientDisconnectedSignal.send(new ClientDisconnectedEvent.Builder().build());
    }

    public void addPort(Signal<?, ?> port) {
        portmap.add(port);
    }

    public void removePort(Signal<?, ?> port) {
        portmap.remove(port);
    }

    /**
     * Makes this handler a target of the signal, so each Parcelable the signal sends goes out to
     * the clients.
     */
    public void addSignal(Signal<? extends Parcelable, ?> signal) {
        signal.add(this);
    }

    public void removeSignal(Signal<? extends Parcelable, ?> signal) {
        signal.remove(this);
    }

    // With caching on, messages are held until the first client registers.
    public void send(Message msg) {
        // Example: with caching on and no clients, three sends fill the queue, and the first add
        // then sends all three, oldest first. Without caching, a message sent while there are no
        // clients reaches nobody.
        if (caching && clients.size() == 0) {
            if (queue == null)
                queue = new ArrayDeque<>();
            queue.addLast(msg);
        } else {
            for (Iterator<Messenger> it = clients.iterator(); it.hasNext(); ) {
                try {
                    // Each client gets its own copy from Message.obtain, since one Message object
                    // can be queued only once.
                    it.next().send(Message.obtain(msg));
                } catch (DeadObjectException e) {
                    // the client's process is gone, and it can't unregister any more
                    it.remove();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void send(Parcelable data) {
        // What code 666 marks a data message; handleMessage and MessengerSignal use the same code
        // and the "data" key.
        Message msg = Message.obtain(null, 666, 0, 0);
        Bundle b = new Bundle();
        b.putParcelable("data", data);
        msg.setData(b);
        send(msg);
    }
}
