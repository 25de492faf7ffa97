/*
 * Connects a bound service's Messenger with a local MessageHandler so both sides can exchange data
 * messages. On connection it makes the service's Messenger a client of the local handler, then
 * sends MSG_REGISTER_CLIENT with the local Messenger as replyTo so the service's handler adds this
 * side as its client. release sends MSG_UNREGISTER_CLIENT and drops the local entry, while an
 * unexpected disconnect only drops the local entry because the service is gone.
 */
package lib.signals;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.almenia.android.nanny.Ln;

@SuppressWarnings("unused")
public class ServiceConnector implements ServiceConnection {

    private Messenger serviceMessenger;
    private MessageHandler messageHandler;
    private Messenger incomingMessenger;
    /**
     * Set once registration has been attempted, even if sending failed; it guards release and
     * disconnect so teardown runs once.
     */
    private boolean serviceBound;

    public ServiceConnector(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
        incomingMessenger = new Messenger(messageHandler);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iservice) {
        Ln.d("Service Connected: " + className.flattenToString());
        serviceMessenger = new Messenger(iservice);
        // Adding the client first also flushes any messages the handler cached while no client
        // existed.
        messageHandler.add(serviceMessenger);
        try {
            Message msg = Message.obtain(null, MessageHandler.MSG_REGISTER_CLIENT);
            msg.replyTo = incomingMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Ln.d("Service disconnected");
        // Without a prior connection there is no Messenger to remove.
        if (serviceBound) {
            messageHandler.remove(serviceMessenger);
            serviceBound = false;
            serviceMessenger = null;
        }
    }

    public void release() {
        if (serviceBound) {
            try {
                Message msg = Message.obtain(null, MessageHandler.MSG_UNREGISTER_CLIENT);
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            messageHandler.remove(serviceMessenger);
            serviceBound = false;
            serviceMessenger = null;
        }
    }

    public boolean isBound() {
        return serviceBound;
    }
}
