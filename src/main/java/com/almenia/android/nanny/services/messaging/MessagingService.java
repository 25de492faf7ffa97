/*
 * Keeps this device linked to a peer device through a backend message relay, and falls back to SMS
 * when that link is missing. On creation the service registers with the backend to get a client
 * token. It then pairs with a peer whose token arrives by SMS, by broadcast intent or in a pairing
 * message. After that, each timer tick sends monitor updates, status SMS or pings, checks the ping
 * and pairing timeouts, and polls the backend for queued messages. dispatchMessages turns those
 * messages into local broadcasts by class name. All shared state lives in MessagingServiceModel: a
 * service state (INIT, REGISTERING_WITH_BACKEND, REGISTERED_WITH_BACKEND, PAIRED_ALIVE,
 * PAIRED_TIMEOUT) and a separate pairing state that is broadcast on every change. onCreate wires
 * ports, receivers and the request queue before the timer starts, and onDestroy unwinds them.
 */
package com.almenia.android.nanny.services.messaging;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.android.volley.OkHttpStack;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.MessageDispatcher;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.model.messageContent;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.services.AuthJsonObjectRequest;
import com.almenia.android.nanny.services.AuthStringRequest;
import com.almenia.android.nanny.services.ServerEndpointAndCredentials;
import com.almenia.android.nanny.services.messaging.signals.CallMeBackEvent;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageRequestEvent;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageRequestListener;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageResponseEvent;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageResponseListener;
import com.almenia.android.nanny.services.monitor.NannyMonitor;
import com.almenia.android.nanny.services.monitor.PingEvent;
import com.almenia.android.nanny.services.monitor.PingListener;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.nanny.NannyService;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageFailureEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageFailureListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageListener;
import com.almenia.android.nanny.services.signals.SendAlarmMessageSuccessEvent;
import com.almenia.android.nanny.services.signals.SendAlarmMessageSuccessListener;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import lib.signals.ClientConnectedEvent;
import lib.signals.ClientConnectedListener;
import lib.signals.ClientDisconnectedEvent;
import lib.signals.ClientDisconnectedListener;
import lib.signals.LocalBroadcastPort;
import lib.signals.MessageHandler;
import lib.signals.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receive overload is the entry point for one event type. Events come from the Signal ports
 * fed by bound clients through messageHandler, or from the LocalBroadcastPort ports activated in
 * onCreate.
 */
public class MessagingService
        extends Service
        implements MessageDispatcher,
        ClientConnectedListener,
        ClientDisconnectedListener,
        SendAlarmMessageListener,
        ContactUpdateListener,
        NannyStateUpdateListener,
        PairingMessageRequestListener,
        PairingMessageResponseListener,
        PingListener {


    /**
     * Base tick of the timer. The first tick fires 1000 ms after onCreate, and tick n fires at
     * about 1000 + 5000·n ms; the real work runs only on ticks that are a multiple of the current
     * period factor.
     */
    public static final int TIMER_PERIOD_MS = 5000;
    /**
     * While the service state is REGISTERED_WITH_BACKEND or PAIRED_TIMEOUT and the pairing state
     * is PAIRING, more than this since the last switch to PAIRING moves the pairing state to
     * PAIRING_TIMEOUT.
     */
    public static final long PAIRING_TIMEOUT_MS = 25 * 1000;
    /**
     * In PAIRED_ALIVE, a lastPing older than this moves both states to PAIRED_TIMEOUT. With the
     * paired factor the check runs every 10 s, so the drop shows up 20 to 30 s after the last
     * ping.
     */
    public static final long PAIRED_TIMEOUT_MS = 20 * 1000;

    public static final long PAIRING_PERIOD_FACTOR = 1;     // Period (in TIMER_PERIOD_MS) for sending alive-msg signal
    public static final long PAIRED_PERIOD_FACTOR = 2;
    /**
     * The factors give these work periods: 1 × 5000 = 5 s while pairing on a paired state, 2 ×
     * 5000 = 10 s while paired, and 4 × 5000 = 20 s otherwise.
     */
    public static final long UNPAIRED_PERIOD_FACTOR = 4;

    /**
     * The matching receiver only sets the pairing state to PAIRING and restarts the pairing clock;
     * it sends nothing to any peer.
     */
    public static final String START_PAIRING_EVENT_INTENT_KEY = "com.almenia.startPairingEvent";
    /**
     * Carries the peer token in PEER_TOKEN_EXTRA_KEY. Its receiver is registered with a
     * permission, so only broadcasts from senders holding that permission are delivered.
     */
    public static final String INIT_PARENT_PAIRING_EVENT_INTENT_KEY = "com.almenia.initParentPairingEvent";
    /**
     * On this action, the service state drops back to REGISTERED_WITH_BACKEND, which keeps the
     * client token. The pairing state becomes UNPAIRED, which also stops message polling.
     */
    public static final String DISCONNECT_EVENT_INTENT_KEY = "com.almenia.disconnectEvent";
    /**
     * Sent with no extras whenever the pairing state is set, so a listener has to read the new
     * value from wherever the model keeps it.
     */
    public static final String PAIRING_STATE_CHANGE_INTENT_KEY = "com.almenia.pairingStateChanged";
    public static final String PEER_TOKEN_EXTRA_KEY = "peerTokenExtra";

    /**
     * Holds every piece of state the timer, receivers and receive methods share. It is connected
     * in onCreate before any state is read and disconnected last in onDestroy.
     */
    private MessagingServiceModel model = new MessagingServiceModel();
    /**
     * Created in onCreate before the first registration attempt; it is stopped and set to null in
     * onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Starts at 0, so the first status SMS only waits on the configured delay measured from the
     * epoch. It is reset after each status SMS and after the activation SMS.
     */
    private long lastAliveSmsTimestamp;
    private ShortMessageService smsService;
    private BroadcastReceiver serviceStateReceiver;
    private BroadcastReceiver reconnectReceiver;
    private BroadcastReceiver disconnectReceiver;
    private BroadcastReceiver startPairingReceiver;
    private BroadcastReceiver initParentPairingReceiver;
    /**
     * Registered in onCreate for SMS_RECEIVED with priority 999, and unregistered in onDestroy.
     */
    private SMSreceiver smsReceiver;

    /**
     * Handler that receives messages from bound clients
     */
    final MessageHandler messageHandler = new MessageHandler(false, "messagingHandler");
    /**
     * onBind returns this messenger's binder, so messages from bound clients reach messageHandler
     * and are routed to the ports added to it.
     */
    final Messenger messenger = new Messenger(messageHandler);

    /**
     * Public ports whose events from bound clients reach the matching receive overloads, once
     * onCreate has added this service as a listener and registered the ports with messageHandler.
     */
    public final Signal<SendAlarmMessageEvent, SendAlarmMessageListener> sendAlarmMessagePort = new Signal<>(SendAlarmMessageEvent.class);
    public final Signal<ContactUpdateEvent, ContactUpdateListener> contactUpdatePort = new Signal<>(ContactUpdateEvent.class);

    private final Signal<NannyStateUpdateEvent, NannyStateUpdateListener> nannyStateUpdatePort = new Signal<>(NannyStateUpdateEvent.class);
    /**
     * Registered with messageHandler as outgoing signals in onCreate and removed in onDestroy.
     */
    private final Signal<SendAlarmMessageSuccessEvent, SendAlarmMessageSuccessListener> sendAlarmMessageSuccessSignal = new Signal<>(SendAlarmMessageSuccessEvent.class);
    private final Signal<SendAlarmMessageFailureEvent, SendAlarmMessageFailureListener> sendAlarmMessageFailureSignal = new Signal<>(SendAlarmMessageFailureEvent.class);

    /**
     * Activated with this context in onCreate and deactivated in onDestroy. They deliver pairing
     * request and response events to the receive overloads.
     */
    private final LocalBroadcastPort<PairingMessageRequestEvent, PairingMessageRequestListener> pairingRequestPort = new LocalBroadcastPort<>(PairingMessageRequestEvent.class);
    private final LocalBroadcastPort<PairingMessageResponseEvent, PairingMessageResponseListener> pairingResponsePort = new LocalBroadcastPort<>(PairingMessageResponseEvent.class);

    private final LocalBroadcastPort<PingEvent, PingListener> pingPort = new LocalBroadcastPort<>(PingEvent.class);

    /**
     * Created in onCreate and cancelled and cleared in onDestroy. Its TimerTask runs on the
     * Timer's own thread.
     */
    private Timer timer;
    /**
     * Built while the service is being constructed, so it is bound to the main looper. Posting
     * timer work here keeps model access on the same thread as the broadcast receivers.
     */
    private Handler timerHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("MessagingService binding");
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("MessagingService startCommand");
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.d("MessagingService unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Ln.d("MessagingService rebinding");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Ln.d("MessagingService creating");

        // Starts NannyMonitor alongside this service; its reconnect broadcast is handled by
        // reconnectReceiver.
        startService(new Intent(MessagingService.this, NannyMonitor.class));

        String nannyPhoneName = Util.getSP(getApplicationContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_NANNY_DEVICE_NAME, "");

        if (nannyPhoneName.isEmpty()) {
            // An empty stored name produces "NannyPhone-" followed by the first 8 characters of a
            // random UUID. Because it is persisted, this happens only once per install.
            nannyPhoneName = "NannyPhone-" + UUID.randomUUID().toString().substring(0, 8);
            // commit writes synchronously, so the name is stored before registration and pairing
            // messages are built.
            Util.getSP(getApplicationContext(), NannyConstants.PREF_KEY).edit().putString(NannyConstants.KEY_PREF_NANNY_DEVICE_NAME, nannyPhoneName).commit();
        }

        smsService = new ShortMessageService(getApplicationContext());

        model.connect(getApplicationContext());

        // Only REGISTERED_WITH_BACKEND and PAIRED_ALIVE survive a restart. Any other stored state,
        // such as REGISTERING_WITH_BACKEND left over from an interrupted request, resets to INIT
        // so registration starts again.
        if (model.getState() != MessagingServiceState.REGISTERED_WITH_BACKEND && model.getState() != MessagingServiceState.PAIRED_ALIVE) {
            Ln.d("MessagingService.onCreate: Not registered with backend, setting state to INIT");
            model.setState(MessagingServiceState.INIT);
        }

        // A stored token that is null or shorter than 6 trimmed characters also forces INIT, even
        // when the stored state was registered or paired.
        if (!isValidToken(model.getClientToken())) {
            model.setState(MessagingServiceState.INIT);
        }

        // The handler needs a context to deliver messages; onDestroy sets it back to null.
        messageHandler.setContext(getApplicationContext());
        messageHandler.clientConnectedSignal.add(this);
        messageHandler.clientDisconnectedSignal.add(this);

        // sets up the volley request queue
        requestQueue = Volley.newRequestQueue(getApplicationContext(), new OkHttpStack());

        // ports
        sendAlarmMessagePort.add(this);
        // Each port gets this service as a listener first and is then handed to messageHandler, so
        // client messages of that type end in a receive overload.
        messageHandler.addPort(sendAlarmMessagePort);

        contactUpdatePort.add(this);
        messageHandler.addPort(contactUpdatePort);

        nannyStateUpdatePort.add(this);
        messageHandler.addPort(nannyStateUpdatePort);

        // Outgoing signals are only added to the handler; this service does not listen to them.
        messageHandler.addSignal(sendAlarmMessageSuccessSignal);
        messageHandler.addSignal(sendAlarmMessageFailureSignal);

        smsReceiver = new SMSreceiver();

        IntentFilter f = new IntentFilter();
        // A high priority places this receiver early among the receivers of the ordered
        // SMS_RECEIVED broadcast.
        f.setPriority(999);
        f.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, f);

        registerForReconnectEvent();
        registerForDisconnectEvent();
        registerForStartPairingEvent();
        registerForInitParentPairingEvent();

        // Each local port is activated with this context, then given this service as listener.
        pairingRequestPort.activate(this);
        pairingRequestPort.add(this);

        pairingResponsePort.activate(this);
        pairingResponsePort.add(this);

        pingPort.activate(this);
        pingPort.add(this);

        // Tries to register right away instead of waiting for the first timer tick.
        registerWithBackendIfInit();

        Ln.i("MessagingService initialized with state: " + model.getState());
        Ln.i("clientToken: " + model.getClientToken());
        Ln.i("peerToken: " + model.getPeerToken());

        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Counts every tick, including skipped ones. The factor is read again on each tick, so
            // tick 0 always runs and a state change alters the period at once. For example, with
            // factor 2 the work runs on ticks 0, 2 and 4, at about 1 s, 11 s and 21 s.
            private long pollCount = 0;

            @Override
            public void run() {
                // Hands the work to the main-thread handler, so the Timer thread never touches the
                // model directly.
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pollCount % getCurrentPollPeriodFactor() == 0) {

                            Ln.i("Main handler loop, in State:" + model.getState() + "/" + model.getPairingState() + " (" + model.getClientToken() + ")");

                            // Registration runs first, so a fresh token can be in place. Timeout
                            // checks then run before polling, so polling sees the updated pairing
                            // state.
                            registerWithBackendIfInit();
                            sendAliveMessageOrSmsAndHandleTimeouts();
                            pollMessagesFromServer();
                        }
                        pollCount++;
                    }
                });
            }

        }, 1000, TIMER_PERIOD_MS);

        // Registered last. Unlike the other application receivers, this one has no permission or
        // local-only restriction.
        registerForExplicitMonitorUpdateEvent();

    }

    /**
     * Returns the 5 s factor only when the service state counts as paired and the pairing state is
     * PAIRING. Pairing from REGISTERED_WITH_BACKEND therefore still runs at the 20 s unpaired
     * factor.
     */
    private long getCurrentPollPeriodFactor() {
        return model.getState().isPaired() && model.getPairingState() == PairingState.PAIRING
                ? PAIRING_PERIOD_FACTOR
                : model.getState().isPaired() ? PAIRED_PERIOD_FACTOR : UNPAIRED_PERIOD_FACTOR;
    }

    private void registerForExplicitMonitorUpdateEvent() {
        // application events
        IntentFilter intentFilter = new IntentFilter(NannyService.EXPLICIT_MONITOR_UPDATE_EVENT_INTENT_KEY);
        serviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.d("received nannyStateChange event: ");

                // The extra must hold the exact name of a NannyState constant; Enum.valueOf throws
                // for a missing or unknown name.
                handleNannyStateChange(NannyState.valueOf(intent.getStringExtra(NannyService.NANNY_STATE_EXTRA_KEY)));

            }
        };
        registerReceiver(serviceStateReceiver, intentFilter);
    }

    /**
     * Forwards the given state to the peer only when the service is paired, in pro mode and
     * online. In every other case the change is dropped, with no SMS fallback.
     */
    private void handleNannyStateChange(NannyState nannyState) {
        if (model.getState().isPaired() && model.isProModus() && model.isInternetActive()) {
            Ln.d("NannyStateChange sending update event.");
            sendMonitorUpdateEventOverPeer(nannyState);
        }
    }

    /**
     * Runs right after registration succeeds. It looks only at the newest inbox SMS whose body
     * contains "NT:", and pairs with the token in it when the message is recent and from an
     * allowed sender.
     */
    private void scanSMS() {
        if (model.getState() == MessagingServiceState.REGISTERED_WITH_BACKEND || model.getState().isPaired()) {
            Ln.i("looking for sms");
            Uri uri = Uri.parse("content://sms/inbox");
            // Sorting by date descending means only the newest matching message is ever
            // considered; older ones are ignored.
            Cursor cur = getContentResolver().query(uri, new String[]{"body", "date", "address"}, "body like '%NT:%'", null, "date DESC");
            if (cur.moveToFirst()) {

                Ln.i("scanning last sms");
                String smsBody = cur.getString(cur.getColumnIndexOrThrow("body")).toString();
                String dateAsString = cur.getString(cur.getColumnIndexOrThrow("date")).toString();

                Ln.i("the latest sms with an NT: is from: " + dateAsString);

                Ln.i("System.currentTimeMillis: " + System.currentTimeMillis());
                // The SMS provider stores the date as milliseconds since the epoch.
                long date = new Long(dateAsString);
                // Integer division truncates, so a message 11 h 59 min old gives 11 and is
                // accepted, while one 12 h old gives 12 and is ignored.
                long delayInHours = (System.currentTimeMillis() - date) / (1000) / 60 / 60;

                Ln.i("delayInHours: " + delayInHours);

                //ignore if the SMS is 12 hours or more old
                if (delayInHours >= 12)
                {
                    Ln.i("the latest sms with an NT: is more than 12 hours ago. ignoring...");
                }
                else if (smsBody == null || smsBody.isEmpty() == true)
                {

                }
                else if (!isTokenSenderAllowed(cur.getString(cur.getColumnIndexOrThrow("address"))))
                {
                    Ln.i("the latest sms with an NT: is not from the contact. ignoring...");
                }
                else
                {
                    Ln.i("scanSMS: SMS read from :" + smsBody);
                    // The token is everything after the first TOKEN_PREFIX up to the end of the
                    // body, including any trailing text.
                    int indexToken = smsBody.indexOf(NannyConstants.TOKEN_PREFIX);
                    String token = smsBody.substring(indexToken + NannyConstants.TOKEN_PREFIX.length(), smsBody.length());
                    Ln.i("scanSMS: SMS token found: " + token);
                    initPairing(token);
                }
            }
            cur.close();
        }
    }

    /** A stored contact is the only sender whose token is taken; with none stored, any sender is. */
    private boolean isTokenSenderAllowed(String sender) {
        // PhoneNumberUtils.compare matches loosely, so different formats of the same number can
        // count as equal.
        return model.getContact() == null || PhoneNumberUtils.compare(sender, model.getContact().phoneNumber);
    }

    /**
     * Stores the token even when it is null. It moves to PAIRING only for a non-null token, but
     * sends the pairing request either way. The peer's PairingMessageResponseEvent then completes
     * the pairing in receive(PairingMessageResponseEvent).
     */
    private void initPairing(String token) {
        Ln.d("Messaging Service: init pairing with token: " + token);
        model.setPeerToken(token);
        if (token != null) {
            broadcastAndSetPairingStateChanged(PairingState.PAIRING);
        }

        Ln.d("new PairingMessageRequestEvent from initPairing:");
        // The request carries this device's client token and name, so the peer can address its
        // response and store a peer name.
        sendMessageToPeer(token, new PairingMessageRequestEvent.Builder().setClientToken(model.getClientToken()).setPeerName(model.getNannyDeviceName()).build());

    }

    @Override
    public void onDestroy() {
        Ln.d("MessagingService destroying");
        unregisterReceiver(serviceStateReceiver);
        unregisterReceiver(reconnectReceiver);
        unregisterReceiver(disconnectReceiver);
        unregisterReceiver(startPairingReceiver);
        unregisterReceiver(initParentPairingReceiver);
        // cancel stops future TimerTask runs, and removeCallbacksAndMessages(null) drops ticks
        // already posted to the main thread but not yet run.
        timer.purge();
        timer.cancel();
        timer = null;
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

        messageHandler.setContext(null);

        sendAlarmMessagePort.remove(this);
        messageHandler.removePort(sendAlarmMessagePort);

        contactUpdatePort.remove(this);
        messageHandler.removePort(contactUpdatePort);

        messageHandler.removeSignal(sendAlarmMessageSuccessSignal);
        messageHandler.removeSignal(sendAlarmMessageFailureSignal);

        // cancelAll passes the model as the tag, so only requests tagged with that object are
        // cancelled; stop then halts the queue's dispatch threads.
        requestQueue.cancelAll(model);
        requestQueue.stop();
        requestQueue = null;

        unregisterReceiver(smsReceiver);

        pairingRequestPort.deactivate(this);
        pairingRequestPort.remove(this);

        pairingResponsePort.deactivate(this);
        pairingResponsePort.remove(this);

        pingPort.deactivate(this);
        pingPort.remove(this);

        model.disconnect();
    }

    private void registerForDisconnectEvent() {
        // application events
        IntentFilter intentFilter = new IntentFilter(DISCONNECT_EVENT_INTENT_KEY);
        disconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.i("received disconnect event: " + model.getPairingState());
                // The client token is kept, so the device stays registered without repeating the
                // backend call.
                model.setState(MessagingServiceState.REGISTERED_WITH_BACKEND);
                broadcastAndSetPairingStateChanged(PairingState.UNPAIRED);
            }
        };
        registerReceiver(disconnectReceiver, intentFilter);
    }

    /**
     * Pairing then completes only when a request, response, ping or SMS token arrives. Otherwise
     * it falls to PAIRING_TIMEOUT after PAIRING_TIMEOUT_MS.
     */
    private void registerForStartPairingEvent() {
        // application events
        IntentFilter intentFilter = new IntentFilter(START_PAIRING_EVENT_INTENT_KEY);
        startPairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.i("received start paring event: " + model.getPairingState());

                broadcastAndSetPairingStateChanged(PairingState.PAIRING);
            }
        };
        registerReceiver(startPairingReceiver, intentFilter);
    }

    private void registerForInitParentPairingEvent() {
        // application events
        IntentFilter intentFilter = new IntentFilter(INIT_PARENT_PAIRING_EVENT_INTENT_KEY);
        initParentPairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.i("received init parent paring event: " + model.getPairingState());
                String peerToken = intent.getStringExtra(PEER_TOKEN_EXTRA_KEY);
                initPairing(peerToken);
            }
        };
        // Passing a null scheduler runs onReceive on the main thread. The permission argument
        // limits delivery to senders that hold it.
        registerReceiver(initParentPairingReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Acts only in the PAIRED_TIMEOUT pairing state. It restarts the pairing clock and sends a new
     * pairing request to the stored peer token; in other states the event is ignored.
     */
    private void registerForReconnectEvent() {
        // application events
        IntentFilter intentFilter = new IntentFilter(NannyMonitor.RECONNECT_INTENT_KEY);
        reconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.i("received reconnect event: " + model.getPairingState());
                if (model.getPairingState() == PairingState.PAIRED_TIMEOUT) {
                    broadcastAndSetPairingStateChanged(PairingState.PAIRING);

                    Ln.d("new PairingMessageRequestEvent from registerForReconnectEvent:");
                    sendMessageToPeer(model.getPeerToken(), new PairingMessageRequestEvent.Builder().setClientToken(model.getClientToken()).setPeerName(model.getNannyDeviceName()).build());
                }
            }
        };
        registerReceiver(reconnectReceiver, intentFilter);
    }

    /**
     * Called on every timer run, so a failed registration is retried once per period, which is
     * every 20 s while unpaired. Airplane mode postpones the attempt without changing state.
     */
    private void registerWithBackendIfInit() {
        if (model.getState() == MessagingServiceState.INIT) {
            if (!model.getAirplanemode()) {
                registerWithBackendAsync();
            } else {
                Ln.i("Skipping Server registration init, reason: AirplaneMode");
            }
        } else {
            Ln.i("Skipping Server registration, reason: not in INIT state");
        }
    }

    /**
     * The timestamp is set only when entering PAIRING, so each re-entry restarts the 25 s pairing
     * window. The broadcast goes through Context.sendBroadcast, not the local broadcast manager.
     */
    private void broadcastAndSetPairingStateChanged(PairingState pairingState) {
        model.setPairingState(pairingState);

        if (pairingState == PairingState.PAIRING) {
            model.setPairingStartedTimestamp(System.currentTimeMillis());
        }

        Intent intent = new Intent(PAIRING_STATE_CHANGE_INTENT_KEY);
        sendBroadcast(intent);
    }

    /**
     * Success stores the token returned under "token", moves to REGISTERED_WITH_BACKEND and scans
     * SMS for a waiting peer token. An unparsable reply or an HTTP error sets INIT, so the next
     * timer run retries.
     */
    private void registerWithBackendAsync() {

        Ln.i("Registering with Backend....");
        // Setting this before the request goes out keeps later ticks from starting a second
        // registration while this one is in flight.
        model.setState(MessagingServiceState.REGISTERING_WITH_BACKEND);

        JSONObject jsonRequest = prepareJsonObjectForCreateRequest();

        String url = ServerEndpointAndCredentials.getDeviceURL();

        Ln.i("createDevice:Request POST " + url + "  \n" + jsonRequest.toString());

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {
                        Ln.d("createDevice:Response: " + response.toString(1));

                        String token = response.getString("token");
                        model.setClientToken(token);

                        model.setState(MessagingServiceState.REGISTERED_WITH_BACKEND);

                        // Scanning only after the token is stored makes sure the pairing request
                        // from initPairing carries a client token.
                        scanSMS();

                    } catch (JSONException e) {
                        Ln.e(e, "Could not parse json response:" + e.getMessage());
                        model.setState(MessagingServiceState.INIT);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                model.setState(MessagingServiceState.INIT);
                Ln.e(error, "createDevice:ERROR could not register with backend " + error.getMessage());

                if (error.networkResponse != null) {
                    Ln.w("status code: " + error.networkResponse.statusCode);
                    Ln.w("data: " + error.networkResponse.data);

                    Map<String, String> headers = error.networkResponse.headers;
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        Ln.w(header.getKey() + " = " + header.getValue());
                    }
                } else {
                    Ln.w("error.networkResponse is null");
                }
            }

        });
        requestQueue.add(request);
    }


    /**
     * Every value is sent as a string. For example, pro becomes "true" or "false", and
     * nannyphone_version joins package name, versionCode and versionName with underscores, or
     * stays "unknown" if the package lookup fails.
     */
    private JSONObject prepareJsonObjectForCreateRequest() {

        String android_version = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String nanny_device_id = model.getNannyDeviceId();
        String nanny_device_name = model.getNannyDeviceName();
        String nannyphone_version = "unknown";

        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            nannyphone_version = packageInfo.packageName + "_" + packageInfo.versionCode + "_" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.w(e, "Could not retrieve version info");
        }

        String pro = Boolean.toString(model.isProModus());
        String device_info = getDeviceName();

        Map<String, String> map = new HashMap<String, String>();
        map.put("android_version", android_version);
        map.put("nannyphone_version", nannyphone_version);
        map.put("pro", pro);
        map.put("device_info", device_info);
        map.put("nanny_device_id", nanny_device_id);
        map.put("nanny_device_name", nanny_device_name);
        return new JSONObject(map);
    }

    /**
     * startsWith is case sensitive. Manufacturer "abc" with model "Z5" gives "Abc Z5"; model "abc
     * Z5" starts with "abc" and becomes "Abc Z5" without repeating the maker.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input and changes only the first character; "abc" becomes
     * "Abc", "ABC" is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Required by ClientConnectedListener; the connection event has no effect here, and the same
     * holds for disconnects below.
     */
    @Override
    public void receive(ClientConnectedEvent data) {
    }

    @Override
    public void receive(ClientDisconnectedEvent data) {
    }

    @Override
    public void receive(SendAlarmMessageEvent data) {

        Ln.i("received SendAlamrMessageEvent state: " + model.getState());

        String formattedDate = "--";
        try {
            // Uses the default locale's medium date and time style; "--" remains if formatting
            // throws.
            formattedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM).format(new Date());
        } catch (RuntimeException e) {
            Ln.w(e, "Exception when trying to format date");
        }

        if (!model.isProModus()) {
            // Nanny is in FREE modus -> SMS
            sendAlertSms(data, formattedDate);
        } else {

            if (model.getState() != MessagingServiceState.PAIRED_ALIVE) {
                // Nanny is PRO modus, but not paired anymore -> SMS fallback
                sendAlertSms(data, formattedDate);
            }
        }
    }

    /**
     * The counts 0, 1 and 2 map to the first, second and third strings. Higher counts use
     * notification_count_n with count + 1, so 3 gives 4.
     */
    private String getNotificationCountText(int numberOfCallsTriggered) {
        String countText = getResources().getString(R.string.notification_count_n, numberOfCallsTriggered + 1);

        if (numberOfCallsTriggered == 0) {
            countText = getResources().getString(R.string.notification_count_first);
        }
        if (numberOfCallsTriggered == 1) {
            countText = getResources().getString(R.string.notification_count_second);
        }
        if (numberOfCallsTriggered == 2) {
            countText = getResources().getString(R.string.notification_count_third);
        }
        return countText;
    }

    @Override
    public void receive(ContactUpdateEvent data) {
        Ln.d("got phone number update");
    }

    /**
     * The local token is cleared before the DELETE is queued, so anything sent afterwards carries
     * no client token. The server's reply is only logged.
     */
    public void unregisterClientToken() {
        Ln.i("unregistering client token");
        if (model.getClientToken() != null) {
            final String oldToken = model.getClientToken();

            model.setClientToken(null);

            AuthStringRequest request = new AuthStringRequest(Request.Method.DELETE, ServerEndpointAndCredentials.getEndpoint() + "/device/" + oldToken, "", new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Ln.i("deleted device " + response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Ln.e("delete device ERROR " + error.getMessage());
                }
            });
            requestQueue.add(request);
        }
    }

    @Override
    public void receive(NannyStateUpdateEvent data) {

        // Send state update via peer if paired
        if (model.getNannyState().isActivated() && model.getState().isPaired() && data.state != NannyState.CALL && model.isProModus()) {
            sendMonitorUpdateEventOverPeer();
        }

        switch (model.getNannyState()) {
            case WAITING:
            case ARMED:

                // send activation SMS only if not already sent
                if (!model.isActivationSent()) {
                    // Sent once per WAITING/ARMED period. A RECORDING, UNKNOWN or OFF state clears
                    // the flag, so the next arming sends it again.
                    sendInitSms();
                    model.setActivationSent(true);

                    // Resetting the timestamp here means the first status SMS waits a full delay
                    // after the activation SMS.
                    lastAliveSmsTimestamp = System.currentTimeMillis();
                }

                break;

            case RECORDING:
            case UNKNOWN:
            case OFF:

                model.setActivationSent(false);

                break;
        }
    }

    @Override
    public void receive(PairingMessageRequestEvent data) {
        Ln.i("Receiving PairingMessageRequestEvent from: " + data.clientToken);

            if (model.getNannyState().isActivated()) {
                model.setLastPing(System.currentTimeMillis());
                model.setPeerToken(data.clientToken);
                model.setPeerName(data.peerName);
                model.setState(MessagingServiceState.PAIRED_ALIVE);

                broadcastAndSetPairingStateChanged(PairingState.PAIRING);
                sendMessageToPeer(model.getPeerToken(), new PairingMessageResponseEvent.Builder().setClientToken(model.getClientToken()).build());
                Ln.i("Sending PairingMessageResponseEvent to : " + data.clientToken);

                // If monitoring is enabled send monitor event immediately to the parent.
                sendAliveMessageOrSmsAndHandleTimeouts();
            }

    }

    /**
     * lastPing is refreshed before the state check. The pairing succeeds only from
     * REGISTERED_WITH_BACKEND or a paired state, and sets both the service state and the pairing
     * state to paired.
     */
    @Override
    public void receive(PairingMessageResponseEvent data) {

        model.setLastPing(System.currentTimeMillis());

        Ln.i("receive(PairingMessageResponseEvent) from: " + data.clientToken);
        if (model.getState() == MessagingServiceState.REGISTERED_WITH_BACKEND || model.getState().isPaired()) {
            model.setPeerToken(data.clientToken);
            model.setPeerName(data.clientName);
            model.setState(MessagingServiceState.PAIRED_ALIVE);
            broadcastAndSetPairingStateChanged(PairingState.PAIRED);
            Ln.i("receive(PairingMessageResponseEvent): paired with: " + data.clientToken);

            // If monitoring is enabled send monitor event immediately to the parent.
            sendAliveMessageOrSmsAndHandleTimeouts();

        } else {
            Ln.e("receive(PairingMessageResponseEvent): can not pair, current state: " + model.getState() + " forbids new pairing ");
        }
    }


    /**
     * Bodies without TOKEN_PREFIX are ignored. With a token, the pairing state becomes PAIRING
     * even when the service state does not allow sending the pairing request yet.
     */
    public void incomingSMS(String messageBody) {

        Ln.d("incomingSMS: " + messageBody);

        int indexToken = messageBody.indexOf(NannyConstants.TOKEN_PREFIX);
        if (indexToken >= 0) {
            String peerToken = messageBody.substring(indexToken + NannyConstants.TOKEN_PREFIX.length(), messageBody.length());
            Ln.i("incomingSMS: got token " + peerToken + " current model.getState: " + model.getState());

            broadcastAndSetPairingStateChanged(PairingState.PAIRING);
            if (model.getState() == MessagingServiceState.REGISTERED_WITH_BACKEND || model.getState().isPaired()) {
                model.setPeerToken(peerToken);

                Ln.d("new PairingMessageRequestEvent from incomingSMS:");
                sendMessageToPeer(peerToken, new PairingMessageRequestEvent.Builder().setClientToken(model.getClientToken()).setPeerName(model.getNannyDeviceName()).build());
            } else {
                Ln.w("incomingSMS: not sending PairingMessageRequestEvent because model.getState: " + model.getState());
            }
        }

    }

    /**
     * @param peerToken the token of the client we want to send message to
     * @param content   the content
     */
    private void sendMessageToPeer(String peerToken, messageContent content) {
        // Our own client token is passed as the sender, so the peer can reply to it.
        new SendMessageCommand(peerToken, model.getClientToken(), content, requestQueue).execute();
    }

    /**
     * Polling runs in every pairing state except UNPAIRED, including PAIRING_TIMEOUT and
     * PAIRED_TIMEOUT.
     */
    private void pollMessagesFromServer() {
        if (model.getPairingState() != PairingState.UNPAIRED) {
            Ln.i("Polling Messages from server...");
            new GetMessagesCommand(model, requestQueue, this).execute();
        } else {
            Ln.d("Skipping get messages poll, because unpaired");
        }
    }

    /**
     * Send alive message to peer (if paired, and if internet is active)
     * or
     * Send alive SMS to contact
     */
    private void sendAliveMessageOrSmsAndHandleTimeouts() {

        Ln.d("sendAliveMessageOrSmsAndHandleTimeouts");

        // condition: baby monitoring active
        boolean isActiveBabyMode = model.getNannyState().isActivated() && model.getNannyState() != NannyState.CALL;

        // condition: I am pro and paired
        boolean isProAndPaired = model.getState().isPaired() && model.isProModus();

        // Runs on the monitoring device. Pro, paired and online sends a peer update, and also a
        // status SMS when the state is PAIRED_TIMEOUT rather than alive. Any other case uses SMS,
        // which sendStatusSms throttles.
        if (isActiveBabyMode) {
            if (isProAndPaired) {
                if (model.isInternetActive()) {
                    sendMonitorUpdateEventOverPeer();

                    // fall back to sms if not paired
                    if (model.getState() != MessagingServiceState.PAIRED_ALIVE) {
                        Ln.d("Fback to SMS because currently not paired");
                        sendStatusSms();
                    }
                } else {
                    Ln.d("Internet inactive, fall back to SMS");
                    sendStatusSms();
                }
            } else {
                Ln.d("Not paired or not pro, fall back to SMS. model.state=" + model.getState() + " isPro=" + model.isProModus());
                sendStatusSms();
            }
        }

        // condition active parent with valid peer
        if (!model.getNannyState().isActivated() && model.getRemoteNannyState().isActivated() && model.getState().isPaired() && model.isInternetActive()) {
            Ln.d("sending ping event...");
            sendMessageToPeer(model.getPeerToken(), new PingEvent.Builder().setFromToken(model.getClientToken()).setPeerName(model.getNannyDeviceName()).build());
        }

        // condition: paired
        if (model.getState() == MessagingServiceState.PAIRED_ALIVE) {

            Ln.d("Checking last ping....");

            // Example: lastPing 100000 ms, now 121000 ms; 100000 + 20000 = 120000 < 121000, so the
            // pairing times out.
            if (model.getLastPing() + PAIRED_TIMEOUT_MS < System.currentTimeMillis()) {
                Ln.d("last ping to old: pairing timeout");
                model.setState(MessagingServiceState.PAIRED_TIMEOUT);
                broadcastAndSetPairingStateChanged(PairingState.PAIRED_TIMEOUT);
            }
        }

        // condition: active peer pairing
        Ln.i("checking for pairing timeout: " + model.getState() + "  " + model.getPairingState());
        if ((model.getState() == MessagingServiceState.REGISTERED_WITH_BACKEND || model.getState() == MessagingServiceState.PAIRED_TIMEOUT) && model.getPairingState() == PairingState.PAIRING) {

            // The comparison is strict. With the pairing started at 0, now 25000 ms is not yet a
            // timeout, while 26000 ms is.
            boolean pairingTimeout = (System.currentTimeMillis() - model.getPairingStartedTimestamp()) > PAIRING_TIMEOUT_MS;

            if (pairingTimeout) {
                Ln.i("Pairing timeout");
                broadcastAndSetPairingStateChanged(PairingState.PAIRING_TIMEOUT);
            }
        }
    }

    /**
     * Needs a contact and SMS enabled. In pro mode the SMS ends with a newline, TOKEN_PREFIX and
     * the client token, which incomingSMS and scanSMS on the receiving device extract as
     * everything after the prefix.
     */
    private void sendInitSms() {
        if (model.getContact() == null) {
            Ln.d("no contact selected");
        } else {

            String message = getResources().getString(R.string.sms_activation_text, new Date());

            String phoneNumber = model.getContact().phoneNumber;

            if (model.isProModus() && model.isSmsEnabled())
            {
                Ln.i("sendInitSMS (pro) " + phoneNumber + " with token: " + model.getClientToken());
                smsService.sendSms(phoneNumber, message + "\n" + NannyConstants.TOKEN_PREFIX + model.getClientToken(), null);
            } else if (model.isSmsEnabled()) {
                Ln.i("sendInitSMS (no-pro) to " + phoneNumber);
                smsService.sendSms(phoneNumber, message, null);
            }
        }
    }

    /**
     * Needs a contact, SMS enabled and an elapsed delay. The battery percentage is formatted into
     * the alive text.
     */
    private void sendStatusSms() {
        if (model.getContact() == null) {
            Ln.d("no contact selected");
        } else if (model.isSmsEnabled() && hasSmsDelayElapsed()) {

            String phoneNumber = model.getContact().phoneNumber;
            Ln.i("Sending status SMS to " + phoneNumber);

            String message = getResources().getString(R.string.sms_alive_text, getBatteryPercentage());

            smsService.sendSms(phoneNumber, message, null);

            lastAliveSmsTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Unlike the other SMS paths, this one ignores the SMS-enabled setting. It needs only a
     * contact.
     */
    private void sendAlertSms(SendAlarmMessageEvent data, String formattedDate) {

        if (model.getContact() == null) {
            Ln.d("no contact selected");
        } else {
            String phoneNumber = model.getContact().phoneNumber;
            Ln.d("sending alarm sms to " + phoneNumber);

            String smsText = getResources().getString(R.string.sms_trigger_text,
                    getNotificationCountText(data.numberOfCallsTriggered), formattedDate);

            Intent sentIntent = new Intent(NannyConstants.SMS_SENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert, so
            // the SMS_SENT broadcast always carries the latest intent.
            PendingIntent sentPIntent = PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            smsService.sendSms(phoneNumber, smsText, sentPIntent);
        }
    }

    private void sendMonitorUpdateEventOverPeer() {
        sendMonitorUpdateEventOverPeer(model.getNannyState());
    }

    /**
     * Sends the given state with the current battery level, device name, alarm count and
     * monitoring start to the stored peer token.
     */
    private void sendMonitorUpdateEventOverPeer(NannyState nannyState) {
        MonitorUpdateEvent monitorUpdateEvent = (new MonitorUpdateEvent.Builder())
                .setState(nannyState)
                .setBatteryPercent(getBatteryPercentage())
                .setBabyName(model.getNannyDeviceName())
                .setAlarmCounter(model.getNumberOfCallsTriggered())
                .setMonitoringStarted(model.getMonitoringStarted())
                .setFromToken(model.getClientToken())
                .build();

        sendMessageToPeer(model.getPeerToken(), monitorUpdateEvent);
    }

    private double getBatteryPercentage() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        Intent batteryStatus = this.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Casting before dividing avoids integer division: level 45 with scale 100 gives 45.0,
        // where int math would give 0.
        float pctValue = (float) level / scale * 100.0f;

        Ln.d("getBatteryPercentage. Level: " + level + ", scale: " + scale + " , pctValue = " + pctValue);

        return pctValue;
    }

    private boolean hasSmsDelayElapsed() {
        long delta = System.currentTimeMillis() - lastAliveSmsTimestamp;
        int aliveSmsDelayMinutes = model.getAliveSmsDelayMinutes();

        // A delay of 0 or less turns status SMS off. With 15 minutes, delta must exceed 900000 ms.
        boolean b = aliveSmsDelayMinutes > 0 && delta > 1000 * 60 * aliveSmsDelayMinutes;

        Ln.d("hasSmsDelayElapsed. Delta: " + delta + ", System.currentTimeMillis: " + System.currentTimeMillis() + ", lastAliveSmsTimestamp: " + lastAliveSmsTimestamp + ", model.getAliveSmsDelayMinutes:" + aliveSmsDelayMinutes);

        return b;
    }

    @Override
    public void dispatchMessages(JSONObject res) throws JSONException {

        boolean tokenValid = res.getBoolean("tokenValid");
        JSONArray messages = res.getJSONArray("messages");

        if (tokenValid) {
            for (int i = 0; i < messages.length(); i++) {

                JSONObject message = messages.getJSONObject(i);

                String type = message.getString("messageType");
                Ln.i("Received messaged with messageType: " + type);
                String contentStr = message.getString("message");

                try {
                    JSONObject content = new JSONObject(contentStr);

                    String toToken = message.getString("toToken");
                    String ourToken = model.getClientToken();

                    // A message addressed to another token returns from the whole method, so the
                    // rest of the batch is not dispatched.
                    if (ourToken == null || toToken == null || !ourToken.equals(toToken)) {
                        Ln.e("got message with wrong token: " + toToken + " - our token is: " + ourToken);
                        return;
                    }

                    Ln.i("got message: " + content.toString());
                    Ln.i("looking for: " + type);

                    try {
                        // Only the five class names added to allowedClasses are loaded. The name
                        // must match the class's canonical name exactly.
                        if (allowedClasses.contains(type)) {

                            Class<?> myclass = Class.forName(type, true, getClassLoader());
                            // getMethod throws when there is no public static from(JSONObject), so
                            // that case and any failure inside from() land in the Throwable
                            // handler below.
                            Method m = myclass.getMethod("from", JSONObject.class);
                            
                            if (m != null) {
                                Object from = m.invoke(null, content);

                                if (from instanceof Serializable) {
                                    Ln.i("sending event " + type);

                                    Intent intent = new Intent();
                                    // The action is "__." followed by the class name, and the
                                    // decoded object goes in the "data" extra;
                                    // LocalBroadcastManager keeps it within this app's process.
                                    intent.setAction("__." + type);
                                    intent.putExtra("data", (Serializable) from);
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                                } else {
                                    Ln.e("class must be serializable!");
                                }
                            }
                            
                        } else {
                            Ln.e("class " + type + " is not allowed");
                        }
                    } catch (Throwable e) {
                        Ln.e(e);
                    }

                } catch (JSONException e) {
                    Ln.e(e);
                }
            }
        } else {
            Ln.i("Server said token invalid, changing MessagingServiceState to INIT");
            model.setState(MessagingServiceState.INIT);
        }
    }

    /**
     * @param s the token to check
     * @return true if the trimmed token has at least 6 characters
     */
    public static boolean isValidToken(String s) {
        // Example: "  abc12 " trims to 5 characters and is rejected, while "abc123" passes.
        return s != null && s.trim().length() >= 6;
    }


    @Override
    public void receive(PingEvent event) {
        Ln.d("received ping event");
        // Pings from any token other than the stored peer token are only logged. A matching ping
        // marks the pairing alive only while local monitoring is activated.
        if (event.fromToken.equals(model.getPeerToken())) {
            if (model.getNannyState().isActivated()) {
                model.setLastPing(System.currentTimeMillis());
                model.setState(MessagingServiceState.PAIRED_ALIVE);
                model.setPeerName(event.peerName);
                broadcastAndSetPairingStateChanged(PairingState.PAIRED);
            }
        } else {
            Ln.w("Received ping from unknown peer with token \"" + event.fromToken + "\" expected token: \"" + model.getPeerToken() + "\"");
        }
    }

    /**
     * Filled by the instance initializer below during construction, before onCreate.
     */
    public Set<String> allowedClasses = new HashSet<String>();

    {
        allowedClasses.add(PairingMessageRequestEvent.class.getCanonicalName());
        allowedClasses.add(PairingMessageResponseEvent.class.getCanonicalName());
        allowedClasses.add(MonitorUpdateEvent.class.getCanonicalName());
        allowedClasses.add(PingEvent.class.getCanonicalName());
        allowedClasses.add(CallMeBackEvent.class.getCanonicalName());
    }


    /**
     * Each PDU is treated as its own message, and every one from an allowed sender goes to
     * incomingSMS. strMessage keeps growing across PDUs only for logging.
     */
    private class SMSreceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            Ln.d("SMSreceiver.onReceive: " + bundle.keySet());

            String strMessage = "";

            if (bundle != null) {
                // The "pdus" extra holds one byte array per message part, each decoded with
                // SmsMessage.createFromPdu.
                Object[] smsextras = (Object[]) bundle.get("pdus");

                for (int i = 0; i < smsextras.length; i++) {
                    SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                    String strMsgBody = smsmsg.getMessageBody().toString();
                    String strMsgSrc = smsmsg.getOriginatingAddress();

                    strMessage += "SMS from " + strMsgSrc + " : " + strMsgBody;
                    Ln.i(strMessage);

                    if (isTokenSenderAllowed(strMsgSrc)) {
                        incomingSMS(strMsgBody);
                    }
                }
            }
        }
    }
}
