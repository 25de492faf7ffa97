/*
 * Bound service on the monitoring device that follows the remote nanny's state. It raises an alarm
 * with vibration and ringtone, and keeps a foreground notification while that state is activated.
 * MonitorUpdateEvents arrive on monitorUpdatePort and are accepted only from the stored peer
 * token. Accepted events are written into MonitorModel and re-sent on monitorUpdateSignal, which
 * is attached to the messageHandler behind the binder. A ten-second timer marks the remote state
 * UNKNOWN once a minute passes without an update, and it republishes the state each tick.
 * AlarmConfirmedEvents on confirmAlarmPort clear the alarm flag and stop the ringtone. onCreate
 * wires all of this up and onDestroy takes it down.
 */
package com.almenia.android.nanny.services.monitor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Vibrator;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.monitor.signals.AlarmConfirmedEvent;
import com.almenia.android.nanny.services.monitor.signals.ConfirmAlarmListener;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateListener;
import com.almenia.android.nanny.services.nanny.NannyState;

import java.util.Timer;
import java.util.TimerTask;

import lib.signals.ClientConnectedEvent;
import lib.signals.ClientConnectedListener;
import lib.signals.ClientDisconnectedEvent;
import lib.signals.ClientDisconnectedListener;
import lib.signals.LocalBroadcastPort;
import lib.signals.MessageHandler;
import lib.signals.ServiceConnector;
import lib.signals.Signal;

public class NannyMonitor extends Service implements ClientConnectedListener, ClientDisconnectedListener, MonitorUpdateListener, ConfirmAlarmListener {

    public static final int VIBRATE_DURATION_MS = 3000;
    public static final String RECONNECT_INTENT_KEY = "com.almenia.reconnect_event";

    /**
     * Connected in onCreate and disconnected as the last step of onDestroy. Every model read and
     * write in this service happens between those two calls.
     */
    MonitorModel model = new MonitorModel();

    private Timer timer;
    private Ringtone ringtone;
    /**
     * Holds the last value passed to updateForeground; only updateForeground reads it.
     */
    private boolean foreground;
    private final LocalBroadcastPort<MonitorUpdateEvent, MonitorUpdateListener> monitorUpdatePort = new LocalBroadcastPort<MonitorUpdateEvent, MonitorUpdateListener>(MonitorUpdateEvent.class);
    private final Signal<MonitorUpdateEvent, MonitorUpdateListener> monitorUpdateSignal = new Signal<MonitorUpdateEvent, MonitorUpdateListener>(MonitorUpdateEvent.class);
    /**
     * Backs the binder returned from onBind, and carries the signals and the port that onCreate
     * attaches to it.
     */
    final MessageHandler messageHandler = new MessageHandler(false, "monitorHandler");
    final Messenger messenger = new Messenger(messageHandler);

    final MessageHandler gcmMessageHandler = new MessageHandler(true, "monitorGcmHandler");
    /**
     * Connection through which onCreate binds MessagingService. onDestroy releases it and then
     * unbinds with the same object.
     */
    final ServiceConnector gcmServiceConnector = new ServiceConnector(gcmMessageHandler);

    private final Signal<AlarmConfirmedEvent, ConfirmAlarmListener> confirmAlarmPort = new Signal<AlarmConfirmedEvent, ConfirmAlarmListener>(AlarmConfirmedEvent.class);
    /**
     * Created while the service is constructed, which Android does on the main thread, so posts
     * run on that thread's Looper. Timer ticks are handed here so timerUpdate and the model are
     * not used from the Timer thread.
     */
    private Handler timerHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("NannyMonitor binding");
        // Every binding client gets the binder of the same Messenger, so all of them share one
        // messageHandler.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("NannyMonitor startCommand");
        // if the system kills the service, it is recreated with a null intent
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.d("NannyMonitor unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Ln.d("NannyMonitor rebinding");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("NannyMonitor creating");

        // Must come before the timerUpdate call at the end of onCreate, which reads the model.
        model.connect(getApplicationContext());

        Ln.d("binding messaging service");
        // BIND_AUTO_CREATE starts MessagingService if it is not running, and keeps it alive while
        // this binding lasts.
        bindService(new Intent(this, MessagingService.class), gcmServiceConnector, BIND_AUTO_CREATE);

        messageHandler.setContext(getApplicationContext());
        messageHandler.clientConnectedSignal.add(this);
        messageHandler.clientDisconnectedSignal.add(this);
        messageHandler.addSignal(monitorUpdateSignal);
        messageHandler.addSignal(model.isAlarmedChanged);
        messageHandler.addPort(confirmAlarmPort);

        confirmAlarmPort.add(this);
        // Activates the local broadcast port on this service and registers the service as its
        // listener. receive(MonitorUpdateEvent) is reached this way.
        monitorUpdatePort.activate(this);
        monitorUpdatePort.add(this);

        timer = new Timer();
        // The first tick comes after 1000 ms and then every 10000 ms. Each tick runs on the
        // Timer's own thread and only posts to timerHandler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerUpdate();
                    }
                });
            }
        }, 1000, 10000);

        // Runs once immediately, so clients get a state before the first timer tick.
        timerUpdate();
    }

    @Override
    public void onDestroy() {
        Ln.d("NannyMonitor destroying");
        // The timer is cancelled and pending posts are removed before the model disconnects, so no
        // queued timerUpdate runs against a disconnected model.
        timer.purge();
        timer.cancel();
        timer = null;
        timerHandler.removeCallbacksAndMessages(null);
        stopRingtone();


        gcmServiceConnector.release();
        unbindService(gcmServiceConnector);

        super.onDestroy();

        // Undoes the wiring from onCreate, so the handler and ports keep no reference to this
        // destroyed service.
        messageHandler.setContext(null);
        messageHandler.clientConnectedSignal.remove(this);
        messageHandler.clientDisconnectedSignal.remove(this);
        messageHandler.removeSignal(monitorUpdateSignal);
        messageHandler.removeSignal(model.isAlarmedChanged);
        messageHandler.removePort(confirmAlarmPort);

        confirmAlarmPort.remove(this);
        monitorUpdatePort.deactivate(this);
        monitorUpdatePort.remove(this);

        model.disconnect();
    }

    private void timerUpdate() {
        // Example: with lastPing 100000 and now 170000, 160000 < 170000, so the peer counts as
        // silent. With the default lastPing 0, the first run is always stale.
        if (model.getLastPing() + 60 * 1000L < System.currentTimeMillis()) {
            // Only the change to UNKNOWN writes the model and updates the foreground. Later stale
            // ticks just republish UNKNOWN.
            if (model.getRemoteNannyState() != NannyState.UNKNOWN) {
                Ln.d("set remote nanny state: UNKNOWN");
                model.setRemoteNannyState(NannyState.UNKNOWN);
                updateForeground(model.getRemoteNannyState().isActivated());
            }
        }

        Ln.d("timerUpdate sending MonitorUpdateEvent");

        // Sent on every tick, stale or not. Only the state is set on this event.
        monitorUpdateSignal.send(new MonitorUpdateEvent.Builder()
                .setState(model.getRemoteNannyState())
                .build());
    }

    // ------ Signal implementations ---------


    @Override
    public void receive(ClientConnectedEvent data) {

    }

    @Override
    public void receive(ClientDisconnectedEvent data) {

    }

    @Override
    public void receive(MonitorUpdateEvent event) {
        Ln.i("received monitor update event: " + event.state + " battery=" + event.batteryPercent + " remote state: "+event.state+" from peer:" + event.fromToken);

        // While no peer token is stored, getPeerToken is null and every event goes to the warning
        // branch.
        if (event.fromToken.equals(model.getPeerToken())) {
            model.setRemoteNannyState(event.state);
            model.setRemoteBatteryPercent(event.batteryPercent);
            model.setPeerName(event.babyName);
            model.setRemoteMonitoringStarted(event.monitoringStarted);
            // Every ALARM update, repeats included, sets wasAlarmed, vibrates and restarts the
            // ringtone. Only receive(AlarmConfirmedEvent) clears the flag.
            if (event.state == NannyState.ALARM) {
                model.setWasAlarmed(true);
                vibrate();
                playRingtone();
            }
            // Stamped with this device's clock, not a time from the event, so the 60 s check in
            // timerUpdate measures time since this device last heard from the peer.
            model.setLastPing(System.currentTimeMillis());
            updateForeground(event.state.isActivated());
            // The incoming event itself is forwarded unchanged on monitorUpdateSignal.
            monitorUpdateSignal.send(event);
            // A fresh update arriving while pairing is PAIRED_TIMEOUT sends a broadcast whose
            // action is RECONNECT_INTENT_KEY.
            if (model.getPairingState() == PairingState.PAIRED_TIMEOUT) {
                // force reconnect
                Intent reconnectIntent = new Intent(RECONNECT_INTENT_KEY);
                sendBroadcast(reconnectIntent);
            }
        } else {
            Ln.w("Received MonitorUpdateEvent from unknown peer " + event.fromToken + " expected peerToken=" + model.getPeerToken());
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService returns Object, hence the cast. The device vibrates for
        // VIBRATE_DURATION_MS, 3000 ms.
        v.vibrate(VIBRATE_DURATION_MS);
    }

    private void playRingtone() {
        // TYPE_RINGTONE selects the default phone ringtone.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Ln.d("playing ringtone: " + notification);
        // Each alarm stops the ringtone of the one before, so stopRingtone reaches every one.
        stopRingtone();
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.play();
    }

    public void stopRingtone() {
        // Callable before any alarm: with no ringtone yet it only logs. The field is never reset
        // to null, and isPlaying keeps an already stopped ringtone from being stopped again.
        if (ringtone != null) {
            Ln.d("stopping ringtone...");
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        } else {
            Ln.d("ringtone is null");
        }
    }

    private void updateForeground(boolean foreground) {
        // Each call with true rebuilds and reposts the notification, so its text shows the current
        // remote state. false removes it through stopForeground(true).
        this.foreground = foreground;
        if (this.foreground) {
            Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.np_nanny).setTicker("Nanny Monitor gestartet").setWhen(System.currentTimeMillis());
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
            Notification note = builder.setContentTitle("Nanny Monitor").setContentText("Status: " + model.getRemoteNannyState()).setContentIntent(pi).getNotification();
            // FLAG_NO_CLEAR keeps the notification from being cleared while the service runs in
            // the foreground.
            note.flags |= Notification.FLAG_NO_CLEAR;
            // 927 is the notification id. Reusing it on every call replaces the earlier
            // notification instead of adding another.
            startForeground(927, note);
        } else {
            stopForeground(true);
        }
    }

    @Override
    public void receive(AlarmConfirmedEvent event) {
        // Clearing the flag also fires isAlarmedChanged through the model.
        model.setWasAlarmed(false);
        stopRingtone();
    }
}
