/*
 * Runs the baby-monitor logic as a sticky, bound Android service. Clients reach it through a
 * Messenger whose handler routes incoming arm, disarm, contact and threshold events to the receive
 * methods here, and sends state, level and threshold-excess signals back to them. The shared
 * NannyServiceModel holds the current state; setNannyState is called from event handlers, from the
 * half-second timer and from the SMS-sent receiver, and every call reaches
 * receive(NannyStateUpdateEvent), which switches the foreground notification. Audio levels from
 * NannyAudioMonitor drive updateState and, above the threshold while ARMED, an alarm that either
 * asks the messaging service to send a message or places a phone call. onCreate wires everything
 * before the first setNannyState, and onDestroy undoes that wiring.
 */
package com.almenia.android.nanny.services.nanny;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.services.TelephonyService;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.messaging.signals.CallMeBackEvent;
import com.almenia.android.nanny.services.messaging.signals.CallMeBackListener;
import com.almenia.android.nanny.services.signals.ArmNannyEvent;
import com.almenia.android.nanny.services.signals.ArmNannyListener;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.DisarmNannyEvent;
import com.almenia.android.nanny.services.signals.DisarmNannyListener;
import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.MonitoringPauseInfoEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageFailureEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageFailureListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageSuccessEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageSuccessListener;
import com.almenia.android.nanny.services.signals.ThresholdExcessEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateListener;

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

/**
 * Each implemented listener interface matches one receive overload below, so the ports and signals
 * wired in onCreate call straight into this instance.
 */
public class NannyService extends Service
        implements
            ContactUpdateListener,
            LevelUpdateListener,
            DisarmNannyListener,
            ArmNannyListener,
            NannyStateUpdateListener,
            ThresholdUpdateListener,
            ClientConnectedListener,
            ClientDisconnectedListener,
            SendAlarmMessageFailureListener,
            CallMeBackListener
{

    /**
     * Action of the broadcast sent by sendExplicitMonitorUpdateEvent, which carries the state name
     * under NANNY_STATE_EXTRA_KEY.
     */
    public static final String EXPLICIT_MONITOR_UPDATE_EVENT_INTENT_KEY = "com.almenia.explicitMonitorUpdateEvent";
    public static final String NANNY_STATE_EXTRA_KEY = "NANNY_STATE_EXTRA_KEY";

    /**
     * Stored values are only read after connect in onCreate; before that getNannyState returns the
     * field default OFF.
     */
    private NannyServiceModel model = new NannyServiceModel();
    private NannyAudioMonitor monitor = new NannyAudioMonitor();
    private boolean foreground;
    /**
     * messageHandler serves the clients that bind through the Messenger returned by onBind, while
     * messagingServiceHandler talks to MessagingService through messagingServiceConnector.
     */
    final MessageHandler messageHandler = new MessageHandler(false, "nannyHandler");
    final Messenger messenger = new Messenger(messageHandler);
    final MessageHandler messagingServiceHandler = new MessageHandler(true, "nannyGcmHandler");
    final ServiceConnector messagingServiceConnector = new ServiceConnector(messagingServiceHandler);



    /**
     * Inbound ports: each one gets this service as its listener and is registered with
     * messageHandler in onCreate, so a client message of that event type ends in the matching
     * receive method.
     */
    Signal<ContactUpdateEvent, ContactUpdateListener> contactUpdatePort = new Signal<ContactUpdateEvent, ContactUpdateListener>(ContactUpdateEvent.class);
    Signal<ArmNannyEvent, ArmNannyListener> armNannyPort = new Signal<ArmNannyEvent, ArmNannyListener>(ArmNannyEvent.class);
    Signal<DisarmNannyEvent, DisarmNannyListener> disarmNannyPort = new Signal<DisarmNannyEvent, DisarmNannyListener>(DisarmNannyEvent.class);
    Signal<ThresholdUpdateEvent, ThresholdUpdateListener> thresholdUpdatePort = new Signal<ThresholdUpdateEvent, ThresholdUpdateListener>(ThresholdUpdateEvent.class);
    private final Signal<SendAlarmMessageSuccessEvent, SendAlarmMessageSuccessListener> sendAlarmMessageSuccessPort = new Signal<SendAlarmMessageSuccessEvent, SendAlarmMessageSuccessListener>(SendAlarmMessageSuccessEvent.class);
    private final Signal<SendAlarmMessageFailureEvent, SendAlarmMessageFailureListener> sendAlarmMessageFailurePort = new Signal<SendAlarmMessageFailureEvent, SendAlarmMessageFailureListener>(SendAlarmMessageFailureEvent.class);
    /**
     * Unlike the ports above, call-me-back events arrive as local broadcasts, which is why this
     * port is activated with the service context.
     */
    LocalBroadcastPort<CallMeBackEvent, CallMeBackListener> callMeBackPort = new LocalBroadcastPort<CallMeBackEvent, CallMeBackListener>(CallMeBackEvent.class);
    /**
     * Created in onCreate on the main thread; the timer posts through it so that updateState never
     * runs on the Timer's own thread.
     */
    private Handler handler;

    public NannyService() {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Ln.d("NannyService binding");
        // Clients get the Messenger's binder, so their Messages are dispatched by messageHandler.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("NannyService startCommand");
        // START_STICKY asks the system to recreate the service after it has been killed; the start
        // intent itself is not used.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Ln.d("NannyService unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Ln.d("NannyService rebinding");
        super.onRebind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Ln.d("NannyService creating");
        // Used by startCall to dial the stored contact.
        telephonyService = new TelephonyService(getApplicationContext());


        Ln.d("loading model");
        // Must come before getNannyState below, because onConnected loads the stored state during
        // connect.
        model.connect(getApplicationContext());

        Ln.d("binding messaging service");
        // BIND_AUTO_CREATE creates MessagingService if it is not running; signals added to
        // messagingServiceHandler are delivered to it through this connector.
        bindService(new Intent(this, MessagingService.class), messagingServiceConnector, Context.BIND_AUTO_CREATE);

        messageHandler.setContext(getApplicationContext());
        messagingServiceHandler.setContext(getApplicationContext());

        // Connect and disconnect both run updateState, so OFF and RECORDING follow whether any
        // client is bound.
        messageHandler.clientConnectedSignal.add(this);
        messageHandler.clientDisconnectedSignal.add(this);

        contactUpdatePort.add(this);
        messageHandler.addPort(contactUpdatePort);
        armNannyPort.add(this);
        messageHandler.addPort(armNannyPort);
        disarmNannyPort.add(this);
        messageHandler.addPort(disarmNannyPort);
        thresholdUpdatePort.add(this);
        messageHandler.addPort(thresholdUpdatePort);

        monitor.setModel(model);

        monitor.levelUpdateSignal.add(this);
        model.nannyStateSignal.add(this);

        // These model and monitor signals are forwarded to bound clients.
        messageHandler.addSignal(model.nannyStateSignal);
        messageHandler.addSignal(monitor.levelUpdateSignal);
        messageHandler.addSignal(model.thresholdExcessSignal);

        // Alarm requests, contact changes and state changes also go to MessagingService;
        // nannyStateSignal is therefore sent to both handlers.
        messagingServiceHandler.addSignal(model.sendAlarmMessageSignal);
        messagingServiceHandler.addSignal(model.contactUpdateSignal);
        messagingServiceHandler.addSignal(model.nannyStateSignal);

        // Lets MessagingService report a failed alarm message, which
        // receive(SendAlarmMessageFailureEvent) turns into a phone call.
        sendAlarmMessageFailurePort.add(this);
        messagingServiceHandler.addPort(sendAlarmMessageFailurePort);


        callMeBackPort.activate(this);
        callMeBackPort.add(this);




        // onConnected yields UNKNOWN when no state was stored, so a first start begins in
        // RECORDING; a restored state is set again. The state listeners are already registered,
        // so this starts the audio monitor and puts the service in the foreground.
        NannyState nannyState = model.getNannyState();
        if (nannyState == NannyState.UNKNOWN) {
            model.setNannyState(NannyState.RECORDING);
        } else {
            model.setNannyState(nannyState);
        }

        handler = new Handler();

        // re-evaluate the state twice a second on the main thread
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask body runs on the timer thread, so the work is handed to the
                // main-thread handler, where the event handlers also touch the model.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateState();
                    }
                });
            }
        }, 1000, 500);

        // When the alarm message has been sent while still in MESSAGE, the call starts at once
        // instead of after MESSAGE_CALL_WAIT_MS.
        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(NannyConstants.SMS_SENT)) {
                    Ln.d("received sms sent broadcast");
                    if (model.getNannyState() == NannyState.MESSAGE) {
                        startCall(false);
                    }
                }
            }
        };
        registerReceiver(smsSentReceiver, new IntentFilter(NannyConstants.SMS_SENT));
    }

    @Override
    public void onDestroy()
    {
        Ln.d("NannyService destroying");
        // Stopping the timer and dropping posted runnables first keeps updateState from running
        // against the model after disconnect.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        Ln.d("first saving model");
        model.disconnect();
        monitor.destroy();
        monitor.setModel(null);

        messagingServiceConnector.release();
        // The connector is released before the service is unbound.
        unbindService(messagingServiceConnector);


        Ln.d("now destroying");
        super.onDestroy();


        // The rest mirrors the registrations made in onCreate, in the same groups.
        messageHandler.setContext(null);
        messagingServiceHandler.setContext(null);

        messageHandler.clientConnectedSignal.remove(this);
        messageHandler.clientDisconnectedSignal.remove(this);

        contactUpdatePort.remove(this);
        messageHandler.removePort(contactUpdatePort);
        armNannyPort.remove(this);
        messageHandler.removePort(armNannyPort);
        thresholdUpdatePort.remove(this);
        messageHandler.removePort(thresholdUpdatePort);
        disarmNannyPort.remove(this);
        messageHandler.removePort(disarmNannyPort);

        monitor.levelUpdateSignal.remove(this);
        model.nannyStateSignal.remove(this);

        messageHandler.removeSignal(model.nannyStateSignal);
        messageHandler.removeSignal(monitor.levelUpdateSignal);
        messageHandler.removeSignal(model.thresholdExcessSignal);

        messagingServiceHandler.removeSignal(model.sendAlarmMessageSignal);
        messagingServiceHandler.removeSignal(model.contactUpdateSignal);
        messagingServiceHandler.removeSignal(model.nannyStateSignal);

        sendAlarmMessageFailurePort.remove(this);
        messagingServiceHandler.removePort(sendAlarmMessageFailurePort);

        callMeBackPort.deactivate(this);
        callMeBackPort.remove(this);

        unregisterReceiver(smsSentReceiver);
    }


    /**
     * One step of the state machine, run by the timer, by every level reading, by client connect
     * or disconnect, and by disarm. ARMED, ALARM, CALL and UNKNOWN have no case in the switch;
     * CALL is handled by the check after it.
     */
    private void updateState() {
        switch (model.getNannyState()) {
            case OFF:
                if (messageHandler.numClients() > 0) {
                    model.setNannyState(NannyState.RECORDING);
                }
                break;
            case RECORDING:
                if (messageHandler.numClients() == 0) {
                    model.setNannyState(NannyState.OFF);
                }
                break;
            case WAITING:
            case CALLDONE:
                // Remaining seconds are rounded down through the ceil of the elapsed time, e.g.
                // with a 10 s countdown and 3200 ms elapsed: 10 - ceil(3.2) = 6; from 10000 ms on
                // the value is 0 or is clamped to 0.
                int secs = model.getStartCountdownSeconds() - (int) Math.ceil((System.currentTimeMillis() - model.getStartedWaiting()) / 1000d);
                if (secs < 0) secs = 0;

                if (secs == 0) {
                    model.setNannyState(NannyState.ARMED);
                    // The time of arming is stored under monitoringStartedTimestamp and is
                    // separate from startedWaiting.
                    model.setStartedArmed(System.currentTimeMillis());

                }
                Ln.d("firing monitoring pause info event");
                // Sent on every tick while counting, including the tick that switches to ARMED
                // with 0 seconds left.
                messageHandler.send(new MonitoringPauseInfoEvent.Builder().setSecondsRemaining(secs).build());
                break;
            case MESSAGE:
                // fall back to a call if the alarm message was not confirmed in time
                if (System.currentTimeMillis() > model.getStartedWaiting() + NannyConstants.MESSAGE_CALL_WAIT_MS) {
                    startCall(false);
                }
                break;
        }

        // A call counts as finished only once the phone is neither ringing nor off hook and at
        // least 10 s have passed since startCall, which leaves the dialler time to reach a busy
        // state. Resetting startedWaiting makes CALLDONE count the full countdown again before
        // returning to ARMED.
        if (model.getNannyState() == NannyState.CALL && !isPhoneCalling() && System.currentTimeMillis() > model.getStartedWaiting() + 10000) {
            model.setStartedWaiting(System.currentTimeMillis());
            model.setNannyState(NannyState.CALLDONE);
        }
    }


    /**
     * Clearing the call count and last notification makes the first excess after arming alarm
     * without the rate limit. Without a stored contact and outside pro mode the event is ignored
     * and the state stays as it was.
     */
    @Override
    public void receive(ArmNannyEvent data) {
        Ln.d("arming nanny");
        model.setNumberOfCallsTriggered(0);
        model.setLastNotification(NannyConstants.INITIAL_TIMESTAMP);

        if (model.getContact() != null || model.isProModus()) {
            model.setStartedWaiting(System.currentTimeMillis());
            model.setNannyState(NannyState.WAITING);
            if (model.isProModus()) {
                Intent i = new Intent(MessagingService.START_PAIRING_EVENT_INTENT_KEY);
                getApplicationContext().sendBroadcast(i);
            }
        }
    }


    @Override
    public void receive(DisarmNannyEvent data) {
        Ln.d("disarming nanny");
        // RECORDING is set first and then updateState may drop it to OFF when no client is bound;
        // the broadcast carries whichever state results.
        model.setNannyState(NannyState.RECORDING);
        model.setNumberOfCallsTriggered(0);
        model.setLastNotification(NannyConstants.INITIAL_TIMESTAMP);
        updateState();

        sendExplicitMonitorUpdateEvent(model.getNannyState());


        // Also tells MessagingService to drop its connection.
        Intent i = new Intent(MessagingService.DISCONNECT_EVENT_INTENT_KEY);
        getApplicationContext().sendBroadcast(i);
    }


    private void sendExplicitMonitorUpdateEvent(NannyState nannyState) {
        Ln.d("broadcast nanny state change event");
        Intent i = new Intent(EXPLICIT_MONITOR_UPDATE_EVENT_INTENT_KEY);
        i.putExtra(NANNY_STATE_EXTRA_KEY, nannyState.name());
        sendBroadcast(i);
    }

    @Override
    public void receive(ContactUpdateEvent data)
    {
        Ln.d("NannyService got phone numer :" + data.phoneNumber);
        // Forwarded to MessagingService through contactUpdateSignal.
        model.contactUpdateSignal.send(data);
    }

    /**
     * Each reading also advances the state machine. Any level strictly above the threshold is
     * reported to clients, but only the ARMED state raises an alarm.
     */
    @Override
    public void receive(LevelUpdateEvent data)
    {
        updateState();
        if (data.level > model.getThreshold()) {
            Ln.d("d: sending threshold excess!");
            model.thresholdExcessSignal.send(new ThresholdExcessEvent.Builder().setVolume(data.level).build());

            if (model.getNannyState() == NannyState.ARMED) {
                Ln.d("nanny armed, triggering notification");
                triggerRealNotification();
            }
            else if (model.getNannyState() == NannyState.WAITING || model.getNannyState() == NannyState.CALLDONE) {
                Ln.d("currently waiting");
            }
            else {
                Ln.d("skipping real notification nannyState = " + model.getNannyState());
            }
        }
    }


    private Timer timer;
    private TelephonyService telephonyService;

    /**
     * Rate-limited: an alarm fires when no notification has been recorded or more than
     * countdown*1000 ms have passed since the last one, e.g. with 10 s a new excess 8000 ms after
     * the last alarm is skipped. The state passes through ALARM to MESSAGE when SMS is enabled,
     * otherwise to CALL; any Throwable is logged so the level callback keeps running.
     */
    private void triggerRealNotification()
    {
        Ln.i("triggering notification...");
        try {
            if (model.getLastNotification() == NannyConstants.INITIAL_TIMESTAMP || System.currentTimeMillis() - model.getLastNotification() > model.getStartCountdownSeconds() * 1000) {
                model.setNannyState(NannyState.ALARM);
                sendExplicitMonitorUpdateEvent(NannyState.ALARM);
                model.setLastNotification(System.currentTimeMillis());

                if (model.isSMSEnabled()) {
                    Ln.i("sending event: SendAlarmMessageEvent");
                    // The message carries how many calls have been triggered so far since arming.
                    model.sendAlarmMessageSignal.send(new SendAlarmMessageEvent.Builder().setNumberOfCallsTriggered(model.getNumberOfCallsTriggered()).build());
                    model.setNannyState(NannyState.MESSAGE);
                    model.setStartedWaiting(System.currentTimeMillis());
                }
                else {
                    startCall(false);
                }
            }
            else {
                Ln.d("Skipping notification, because wait time not reached");
            }
        } catch (Throwable e) {
            Ln.e(e);
        }
    }

    /**
     * Ringing and off-hook both count as busy; only the idle state returns false.
     */
    private boolean isPhoneCalling() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        boolean inCall = false;
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                break;
        }
        return inCall;
    }

    BroadcastReceiver smsSentReceiver;

    /**
     * Does nothing while the phone is busy. Otherwise the state becomes CALL and the call counter
     * rises even when no contact is stored, in which case nothing is dialled; speakerphone is
     * switched on after makeCall only on request.
     */
    private void startCall(boolean speaker) {
        if (!isPhoneCalling()) {
            Ln.d("starting call");
            model.setNannyState(NannyState.CALL);
            model.setStartedWaiting(System.currentTimeMillis());
            model.setNumberOfCallsTriggered(model.getNumberOfCallsTriggered() + 1);

            if (model.getContact() != null) {
                String phoneNumber = model.getContact().phoneNumber;
                telephonyService.makeCall(phoneNumber, this);
                if (speaker) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
        else {
            Ln.d("call already ongoing");
        }
    }

    @Override
    public void receive(NannyStateUpdateEvent data)
    {
        // Every state except OFF and UNKNOWN keeps the service in the foreground.
        if (data.state != NannyState.OFF && data.state != NannyState.UNKNOWN) {
            updateForeground(true);
        }
        else {
            updateForeground(false);
        }
    }


    /**
     * Runs on every state change, so the notification is rebuilt with the current state text under
     * the fixed id 1337; stopForeground(true) also removes the notification.
     */
    private void updateForeground(boolean b)
    {
        this.foreground = b;
        if (foreground) {
            Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.np_nanny).setTicker("Nannyservice gestartet").setWhen(System.currentTimeMillis());
            Intent i = new Intent(this, MainActivity.class);

            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    i, 0);

            Notification note = builder.setContentTitle("NannyPhone").setContentText("Status: " + model.getNannyState()).setContentIntent(pi).getNotification();

            // FLAG_NO_CLEAR keeps the user from swiping the status notification away while the
            // service runs.
            note.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(1337, note);
        }
        else {
            stopForeground(true);
        }
    }

    @Override
    public void receive(ThresholdUpdateEvent data)
    {
        // Only logged; no threshold is written to the model here.
        Ln.d("received threshold update " + data.threshold);
    }

    @Override
    public void receive(ClientConnectedEvent data)
    {
        updateState();
    }

    @Override
    public void receive(ClientDisconnectedEvent data)
    {
        updateState();
    }

    @Override
    public void receive(SendAlarmMessageFailureEvent data)
    {
        Ln.i("received SendAlarmMessageFailureEvent");
        // A failure after the state has left MESSAGE is ignored; in MESSAGE it falls back to a
        // call.
        if (model.getNannyState() == NannyState.MESSAGE) {
            startCall(false);
        }
    }

    @Override
    public void receive(CallMeBackEvent event)
    {
        Ln.i("received CallMeBackEvent");

        // Only activated states, WAITING through CALLDONE, accept a call-back; the event decides
        // whether the speaker is used.
        if (model.getNannyState().isActivated()) {
            startCall(event.speaker);
        }
        else {
            Ln.e("tried to start call with an inactive nanny");
        }
    }
}
