/*
 * Tests for the lib.signals dispatch classes: Signal delivering events in process to listeners by
 * event class, MessageHandler passing events to clients through Messengers with and without a
 * cache, MessengerSignal queuing until bound, the broadcast and local broadcast ports, and
 * FireOnceSignal. Every listener writes what it hears into got, and each test compares got's
 * contents and order. Deliveries through Messengers and broadcasts are posted to the main looper,
 * so the tests idle it before checking.
 */
package lib.signals;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Messenger;

import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.ThresholdUpdateEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared record of what the listeners heard, in arrival order.
     */
    private final List<Object> got = new ArrayList<>();

    /** Listens to both event types, each in its own method. */
    private class Both implements LevelUpdateListener, ThresholdUpdateListener {
        public void receive(LevelUpdateEvent e) {
            // Adds the level as a Double, which is how the expected lists compare it.
            got.add(e.level);
        }

        public void receive(ThresholdUpdateEvent e) {
            got.add(e.threshold);
        }
    }

    private static LevelUpdateEvent level(double l) {
        return new LevelUpdateEvent.Builder().setLevel(l).build();
    }

    /** A client process: a handler whose level signal records what arrives. */
    private MessageHandler client() {
        // A non-caching handler with its context set; wrapped in a Messenger, it plays a client
        // whose signal passes levels to a Both listener.
        MessageHandler h = new MessageHandler(false, "client");
        h.setContext(app);
        Signal<LevelUpdateEvent, LevelUpdateListener> s = new Signal<>(LevelUpdateEvent.class);
        s.add(new Both());
        h.addPort(s);
        return h;
    }

    @Test
    public void eachEventReachesOnlyTheMethodForItsClassAndOnceListenersOnlyOnce() {
        Signal<LevelUpdateEvent, LevelUpdateListener> levels = new Signal<>(LevelUpdateEvent.class);
        Signal<ThresholdUpdateEvent, ThresholdUpdateListener> thresholds = new Signal<>(ThresholdUpdateEvent.class);
        Both both = new Both();
        levels.add(both);
        // addOnce means the threshold signal reaches both a single time.
        thresholds.addOnce(both);
        levels.send(level(0.3));
        thresholds.send(new ThresholdUpdateEvent.Builder().setThreshold(0.7f).build());
        thresholds.send(new ThresholdUpdateEvent.Builder().setThreshold(0.9f).build());
        levels.send(level(0.4));
        // The second threshold is dropped, so got holds 0.3, 0.7f and 0.4; 0.7f must stay a float
        // literal because a boxed Float never equals a Double.
        assertEquals(List.of(0.3, 0.7f, 0.4), got);
    }

    @Test
    public void listenersRemovingThemselvesWhileHearingLeaveTheOthersTheEvent() {
        Signal<LevelUpdateEvent, LevelUpdateListener> levels = new Signal<>(LevelUpdateEvent.class);
        for (int i = 0; i < 3; i++) {
            // Each listener removes itself while the signal is still dispatching.
            levels.add(new Port<LevelUpdateEvent>() {
                public void receive(LevelUpdateEvent e) {
                    got.add(e.level);
                    levels.remove(this);
                }
            });
        }
        levels.send(level(0.1));
        levels.send(level(0.2));
        // The first send still reaches all three listeners, giving three 0.1 entries, and the
        // second send finds none left.
        assertEquals(List.of(0.1, 0.1, 0.1), got);
    }

    @Test
    public void cachingHandlerHoldsMessagesUntilTheFirstClientAndServesEveryClient() {
        MessageHandler service = new MessageHandler(true, "service");
        Signal<LevelUpdateEvent, LevelUpdateListener> levels = new Signal<>(LevelUpdateEvent.class);
        service.addSignal(levels);
        // Both levels are sent before any client exists, so only a caching handler keeps them.
        levels.send(level(0.1));
        levels.send(level(0.2));
        service.add(new Messenger(client()));
        service.add(new Messenger(client()));
        levels.send(level(0.3));
        ShadowLooper.idleMainLooper();
        // The cached 0.1 and 0.2 reach one client only, while 0.3, sent with both clients
        // attached, reaches each, so got holds four entries.
        assertEquals(List.of(0.1, 0.2, 0.3, 0.3), got);

        MessageHandler plain = new MessageHandler(false, "plain");
        // A non-caching handler drops an event sent before any client, so got stays at four.
        plain.send(level(0.5));
        plain.add(new Messenger(client()));
        ShadowLooper.idleMainLooper();
        assertEquals(4, got.size());
    }

    @Test
    public void messengerSignalQueuesUntilBound() {
        MessengerSignal<LevelUpdateEvent> signal = new MessengerSignal<>();
        MessageHandler service = new MessageHandler(false, "service");
        service.add(new Messenger(client()));
        signal.send(level(0.1));
        // Events passed in through receive queue just like those from send while the signal is
        // unbound.
        signal.receive(level(0.2));
        ShadowLooper.idleMainLooper();
        assertEquals(0, got.size());
        signal.bind(service);
        signal.send(level(0.3));
        ShadowLooper.idleMainLooper();
        // Binding delivers the queued 0.1 and 0.2 in order, then 0.3.
        assertEquals(List.of(0.1, 0.2, 0.3), got);
    }

    @Test
    public void broadcastFormsReachTheirPortsUntilRemoved() {
        BroadcastPort<LevelUpdateEvent, LevelUpdateListener> port = new BroadcastPort<>(LevelUpdateEvent.class);
        Both both = new Both();
        port.add(both, app);
        // A second port that records the negated level, so one broadcast adds two entries.
        port.add((Port<LevelUpdateEvent>) e -> got.add(-e.level), app);
        new BroadcastSignal<LevelUpdateEvent>(app.getPackageName()).send(level(0.1), app);
        ShadowLooper.idleMainLooper();
        assertEquals(2, got.size());
        port.removeAll(app);
        // The second removeAll finds nothing left to remove and must not fail.
        port.removeAll(app);
        // A signal built with null instead of the package name; nothing arrives after the ports
        // were removed.
        new BroadcastSignal<LevelUpdateEvent>(null).send(level(0.2), app);
        ShadowLooper.idleMainLooper();
        assertEquals(2, got.size());

        LocalBroadcastPort<LevelUpdateEvent, LevelUpdateListener> local = new LocalBroadcastPort<>(LevelUpdateEvent.class);
        local.add(both);
        local.activate(app);
        LocalBroadcastSignal<LevelUpdateEvent> signal = new LocalBroadcastSignal<>();
        // Sent before setContext, so this event never arrives.
        signal.send(level(0.3));
        signal.setContext(app);
        signal.sendSync(level(0.4));
        signal.send(level(0.5));
        ShadowLooper.idleMainLooper();
        local.deactivate(app);
        // Sent after deactivate, so it is not heard.
        signal.send(level(0.6));
        ShadowLooper.idleMainLooper();
        // Only 0.4 and 0.5 were delivered by the local signal.
        assertEquals(List.of(0.4, 0.5), got.subList(2, got.size()));

        FireOnceSignal<LevelUpdateEvent, LevelUpdateListener> once = new FireOnceSignal<>(LevelUpdateEvent.class);
        once.add(both);
        once.send(level(0.7));
        // A FireOnceSignal delivers only its first event, so 0.8 is dropped and got ends with 0.7
        // at five entries.
        once.send(level(0.8));
        assertEquals(0.7, got.get(got.size() - 1));
        assertEquals(5, got.size());
    }
}
