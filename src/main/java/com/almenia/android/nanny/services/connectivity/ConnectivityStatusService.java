/*
 * Keeps a stored snapshot of the device's connectivity current and signals each change. Wifi
 * broadcasts, radio service-state broadcasts, and telephony callbacks for data connection and
 * signal strength all funnel into sendConnectivityStatusUpdate. That method re-reads airplane
 * mode, cellular network type and the active network, writes the results into
 * ConnectivityStatusServiceModel, then sends an empty ConnectivityStatusUpdateEvent through a
 * Signal owned by the MessageHandler whose Messenger binder is handed to binding clients. The same
 * telephony listener also moves the shared nanny state from CALL to CALLDONE when a call hangs up.
 * onCreate builds this wiring and onDestroy takes it down again in matching steps.
 */
package com.almenia.android.nanny.services.connectivity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateEvent;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateListener;
import com.almenia.android.nanny.services.nanny.NannyServiceModel;
import com.almenia.android.nanny.services.nanny.NannyState;

import lib.signals.MessageHandler;
import lib.signals.Signal;

public class ConnectivityStatusService extends Service {

    private ConnectivityStatusServiceModel connectivityStatusServiceModel;
    private NannyServiceModel nannyServiceModel;

    private MyPhoneStateListener phoneStateListener;

    public final Signal<ConnectivityStatusUpdateEvent, ConnectivityStatusUpdateListener> connectivityStatusUpdateSignal;
    final MessageHandler messageHandler;
    final Messenger messenger;
    /**
     * Held in fields so onDestroy can unregister the same instances that onCreate registered.
     */
    BroadcastReceiver wifiStateReceiver,wifiStateChangeReceiver,airplaneModeReceiver;

    public ConnectivityStatusService() {
        // The handler, its Messenger and the signal are built once per service instance and live
        // until the service is destroyed.
        messageHandler = new MessageHandler(false, "connectivityHandler");
        messenger = new Messenger(messageHandler);
        connectivityStatusUpdateSignal = new Signal<ConnectivityStatusUpdateEvent, ConnectivityStatusUpdateListener>(ConnectivityStatusUpdateEvent.class);
        connectivityStatusServiceModel = new ConnectivityStatusServiceModel();
        nannyServiceModel = new NannyServiceModel();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("ConnectivityStatusService binding");
        // Every binding client receives the same Messenger, so all of them talk to the one
        // handler.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("ConnectivityStatusService startCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers all listeners.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.d("ConnectivityStatusService unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Ln.d("ConnectivityStatusService rebinding");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("ConnectivityStatusService creating");
        // The handler gets its context and the signal before the first
        // sendConnectivityStatusUpdate below, so the initial update already goes through a fully
        // set-up handler.
        messageHandler.setContext(getApplicationContext());
        messageHandler.addSignal(connectivityStatusUpdateSignal);
        connectivityStatusServiceModel.connect(getApplicationContext());
        nannyServiceModel.connect(getApplicationContext());
        // Writes the model and signals once before any listener exists, so readers have current
        // values even if no broadcast or callback ever arrives.
        sendConnectivityStatusUpdate();
        registerForPhoneStateChange();
        registerForAirplaneModeChange();
        registerForWifiChange();

    }


    private void registerForAirplaneModeChange(){
        // SERVICE_STATE broadcasts come on radio service changes such as toggling airplane mode;
        // the intent itself is ignored and the whole status is re-read.
        IntentFilter intentFilterAirplaneMode = new IntentFilter("android.intent.action.SERVICE_STATE");
        airplaneModeReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Ln.d("received android.intent.action.SERVICE_STATE");
                sendConnectivityStatusUpdate();
            }
        };
        registerReceiver(airplaneModeReceiver, intentFilterAirplaneMode);
    }
    private void registerForWifiChange(){
        Ln.d("registerForWifiChange");
        // WIFI_STATE_CHANGED_ACTION reports wifi being switched on or off, and
        // NETWORK_STATE_CHANGED_ACTION below reports wifi connecting or disconnecting; both
        // trigger the same full refresh.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiStateReceiver=new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Ln.d("received android.net.wifi.WIFI_STATE_CHANGED");

                sendConnectivityStatusUpdate();
            }
        };
        registerReceiver(wifiStateReceiver, intentFilter);

        IntentFilter intentFilterChange = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiStateChangeReceiver=new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Ln.d("received android.net.wifi.STATE_CHANGE");

                sendConnectivityStatusUpdate();
            }
        };
        registerReceiver(wifiStateChangeReceiver, intentFilterChange);

    }
    private void registerForPhoneStateChange(){
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new MyPhoneStateListener();
        // Data-connection and signal-strength events refresh connectivity. Call-state events drive
        // the hang-up handling in onCallStateChanged.
        tm.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS        |
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE   |
                        PhoneStateListener.LISTEN_CALL_STATE
        );
    }

    private void unregisterForPhoneStateChange(){
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops all callbacks to this listener instance.
        tm.listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE
        );
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        public void onDataConnectionStateChanged(int state) {
            Ln.d("servus: onDataConnectionStateChanged: "+state);
            super.onDataConnectionStateChanged(state);
            sendConnectivityStatusUpdate();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Ln.d("servus: onSignalStrengthsChanged: "+signalStrength.isGsm());
            super.onSignalStrengthsChanged(signalStrength);
            // Signal-strength callbacks can arrive often, and each one rewrites the model and
            // sends a new event.
            sendConnectivityStatusUpdate();
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Only a hang-up (IDLE) is handled, and only while the nanny state is CALL; ringing,
            // off-hook and idle in any other state change nothing.
            switch (state) {
                //Hangup
                case TelephonyManager.CALL_STATE_IDLE:
                    if (nannyServiceModel.getNannyState() == NannyState.CALL){
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(false);
                        // The waiting timestamp is written before the state changes to CALLDONE.
                        nannyServiceModel.setStartedWaiting(System.currentTimeMillis());
                        nannyServiceModel.setNannyState(NannyState.CALLDONE);
                    }
                    break;
            }
        }
    }

    /**
     * All three model values are written before the event is sent. The event carries no data, so
     * listeners must read the fresh values from the model.
     */
    private void sendConnectivityStatusUpdate() {
        setAirplanemode();
        setGsm();
        setInternet();
        connectivityStatusUpdateSignal.send(new ConnectivityStatusUpdateEvent.Builder().build());

    }

    private void setInternet() {
        connectivityStatusServiceModel.setInternetExists(checkInternet());
    }

    private void setGsm() {
        TelephonyManager tm =
                (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();


        // Any known network type counts as cellular coverage, whatever the radio technology; only
        // NETWORK_TYPE_UNKNOWN gives false.
        connectivityStatusServiceModel.setGsmExists(networkType!= TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    private void setAirplanemode() {
        // A missing setting reads as the default 0, which counts as airplane mode off.
        boolean isAirplaneMode =
                Settings.System.getInt(getApplicationContext().getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        connectivityStatusServiceModel.setAirplaneMode(isAirplaneMode);
    }

    private boolean checkInternet() {
        // This initial true is overwritten on both branches below.
        boolean connected = true;
        ConnectivityManager cm = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which is the else
        // branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null) {
            int networkType = activeNetwork.getType();
            // The active network must be available, connected, and of type wifi or mobile. For
            // example, a connected network of any other type still gives false.
            connected = activeNetwork.isAvailable()
                    && activeNetwork.isConnected()
                    && (networkType == ConnectivityManager.TYPE_WIFI
                    || networkType == ConnectivityManager.TYPE_MOBILE);
        }else{
            connected=false;
        }
        return connected;
    }

    @Override
    public void onDestroy() {
        Ln.d("ConnectivityStatusService destroying");
        super.onDestroy();
        // Teardown follows onCreate in reverse order: phone listener, models, handler, then
        // receivers. unregisterReceiver throws IllegalArgumentException for a receiver that was
        // never registered, so these calls rely on onCreate having finished.
        unregisterForPhoneStateChange();

        connectivityStatusServiceModel.disconnect();
        nannyServiceModel.disconnect();
        messageHandler.setContext(null);
        messageHandler.removeSignal(connectivityStatusUpdateSignal);
        unregisterReceiver(airplaneModeReceiver);
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(wifiStateChangeReceiver);
    }
}
