/*
 * A Port that forwards Parcelable values to a MessageHandler as data messages and buffers them in
 * order while no handler is bound.
 */
package lib.signals;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import java.util.ArrayDeque;

public class MessengerSignal<T extends Parcelable> implements Port<T> {

    private MessageHandler messenger;
    private ArrayDeque<T> queue;

    /**
     * The backlog is flushed oldest first through send, which now finds messenger set and wraps
     * each value.
     */
    public void bind(MessageHandler messenger) {
        this.messenger = messenger;
        if (queue != null) {
            while (!queue.isEmpty()) {
                send(queue.removeFirst());
            }
            queue = null;
        }
    }

    /**
     * Only the handler it was bound to is unbound, so a call naming another handler keeps the
     * current binding.
     */
    public void unBind(MessageHandler messenger) {
        if (this.messenger == messenger) {
            this.messenger = null;
        }
    }

    // Queues data while unbound; flushed on bind.
    public void send(T data) {
        if (messenger == null) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.addLast(data);
        } else {
            Message msg = Message.obtain(null, 666, 0, 0);
            Bundle b = new Bundle();
            b.putParcelable("data", data);
            msg.setData(b);
            messenger.send(msg);
        }
    }

    @Override
    public void receive(T data) {
        send(data);
    }
}
