/*
 * Hosts the app's single content area and picks which fragment fills it (baby, parent, connecting,
 * preferences or update info) from the local nanny state, remote nanny state and pairing state
 * held in the shared NannyUIModel. onCreate starts the monitor, nanny and connectivity services
 * and wires model signals and ports into one MessageHandler per service. onStart and onStop bind
 * and release those services, and onDestroy undoes the wiring. Every state change, whether from
 * model listeners, broadcasts or alarm events, funnels into updateUI, which computes a mode with
 * calculateCorrectMode and swaps fragments only when that mode differs from the stored one. It
 * also relays in-app purchase checkout and results through broadcasts.
 */
package com.almenia.android.nanny;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.almenia.android.nanny.fragments.BabyScreenFragment;
import com.almenia.android.nanny.fragments.ConnectingFragment;
import com.almenia.android.nanny.fragments.EndOfTrialFragment;
import com.almenia.android.nanny.fragments.NannyPreferenceFragment;
import com.almenia.android.nanny.fragments.ParentModeFragment;
import com.almenia.android.nanny.fragments.PreferenceListFragment;
import com.almenia.android.nanny.fragments.UpdateInfoFragment;
import com.almenia.android.nanny.model.DebugModel;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.billing.BillingService;
import com.almenia.android.nanny.services.connectivity.ConnectivityStatusService;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateEvent;
import com.almenia.android.nanny.services.messaging.signals.ConnectivityStatusUpdateListener;
import com.almenia.android.nanny.services.monitor.NannyMonitor;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedEvent;
import com.almenia.android.nanny.services.monitor.signals.IsAlarmedChangedListener;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateListener;
import com.almenia.android.nanny.services.nanny.NannyService;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.services.signals.ContactUpdateEvent;
import com.almenia.android.nanny.services.signals.ContactUpdateListener;
import com.almenia.android.nanny.services.signals.LevelUpdateEvent;
import com.almenia.android.nanny.services.signals.LevelUpdateListener;
import com.almenia.android.nanny.services.signals.NannyStateUpdateEvent;
import com.almenia.android.nanny.services.signals.NannyStateUpdateListener;
import com.almenia.android.nanny.services.signals.ThresholdUpdateEvent;
import com.almenia.android.nanny.services.signals.ThresholdUpdateListener;

import lib.signals.MessageHandler;
import lib.signals.ServiceConnector;
import lib.signals.Signal;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MainActivity extends FragmentActivity implements PreferenceListFragment.OnPreferenceAttachedListener,
		IsAlarmedChangedListener {

	/**
	 * Shared singleton that this activity reads all state from and writes the current UI mode,
	 * pairing state, remote state and level into.
	 */
	NannyUIModel model = NannyUIModel.instance();

	// Services
	final MessageHandler nannyMessageHandler = new MessageHandler(true,
			"mainNannyHandler");
	/**
	 * Bound to NannyService only while a baby screen is shown: changeToBabyMode binds it, and
	 * changeToParentMode and onStop release and unbind it, which is why those check isBound first.
	 */
	final ServiceConnector nannyServiceConnector = new ServiceConnector(
			nannyMessageHandler);

	/**
	 * Carries the monitor update port, the alarm-confirmed signal and the isAlarmedChanged port,
	 * all attached in addPortsAndSignal.
	 */
	final MessageHandler monitorMessageHandler = new MessageHandler(true,
			"mainMonitorHandler");
	final ServiceConnector monitorServiceConnector = new ServiceConnector(
			monitorMessageHandler);

	/**
	 * Gets its context and its single port in registerForConnectivityStatusUpdate rather than in
	 * addPortsAndSignal.
	 */
	final MessageHandler connectivityStatusHandler = new MessageHandler(true,
			"mainConnectivityStatusHandler");
	final ServiceConnector connectivityStatusConnector = new ServiceConnector(
			connectivityStatusHandler);
	
	/**
	 * No ports or signals are attached to this handler here; its connector is only bound in
	 * onStart and unbound in onStop.
	 */
	final MessageHandler billingHandler = new MessageHandler(true,
			"mainBillingHandler");
	final ServiceConnector billingConnector = new ServiceConnector(
			billingHandler);
	
    /**
     * Attached to the nanny handler as a port; the listener added in registerForLevelUpdate copies
     * each received level into the model.
     */
    private final Signal<LevelUpdateEvent, LevelUpdateListener> levelUpdatePort = new Signal<LevelUpdateEvent, LevelUpdateListener>(
    		LevelUpdateEvent.class);

    private final Signal<ThresholdUpdateEvent, ThresholdUpdateListener> thresholdUpdateSignal = new Signal<ThresholdUpdateEvent, ThresholdUpdateListener>(
    		ThresholdUpdateEvent.class);
    
    private final Signal<ContactUpdateEvent, ContactUpdateListener> contactUpdateSignal = new Signal<ContactUpdateEvent, ContactUpdateListener>(
    		ContactUpdateEvent.class);
    
	/**
	 * Root view whose background drawable is swapped to reflect the mode: grey for connecting,
	 * blue for unarmed or update info, black for activated, dark green or orange in parent mode.
	 */
	private View mainActivityRoot;

	/**
	 * True only between onStart and onStop. updateUI switches fragments only while it is true, so
	 * state changes arriving while stopped are picked up by the updateUI call in the next onStart.
	 */
	private boolean started;

	/**
	 * Holds the receiver for the showCheckout broadcast created in registerForShowCheckout;
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver serviceStateReceiver;

	/**
	 * Receiver for pairing state change broadcasts; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver pairingStateReceiver;

	// the listeners this activity adds to the shared model, removed again in onDestroy
	private NannyStateUpdateListener nannyStateUpdateListener;

	private MonitorUpdateListener monitorUpdateListener;

	private ConnectivityStatusUpdateListener connectivityStatusUpdateListener;

	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final int PRO_UPGRADE_OFFER_PERCENT = 100;

	/**
	 * Play services error dialog shown by onResume; onPause dismisses it and clears the reference
	 * so a later resume can create a fresh one.
	 */
	private Dialog dialog;

    /**
     * Created in onCreate; calculateCorrectMode consults the static DebugModel methods instead of
     * this instance.
     */
    DebugModel debugModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Ln.i("MainActivity created");
        // Connects the model with the application context; the matching disconnect happens in
        // onDestroy.
        model.connect(getApplicationContext());

        debugModel = new DebugModel();

		// The start count goes up on every creation of this activity, so a recreation, for example
		// on rotation, counts too.
		long currentStartCount = model.getStartCount();
		model.setStartCount(currentStartCount + 1);

		setContentView(R.layout.activity_main);
		mainActivityRoot = findViewById(R.id.mainActivityRoot);

        // Started rather than only bound, so these services keep running on their own while this
        // activity unbinds in onStop.
        Intent monitorIntent = new Intent(this, NannyMonitor.class);
        startService(monitorIntent);
        
        Intent nannyIntent = new Intent(this, NannyService.class);
        startService(nannyIntent);

        Intent connectivityStatusIntent = new Intent(this, ConnectivityStatusService.class);
        startService(connectivityStatusIntent);


		// add ports to message handlers here
		addPortsAndSignal();
		// register for events after ports have been opened
		// (services have been started)
		registerForNannyStateUpdate();
		registerForConnectivityStatusUpdate();
		registerForLevelUpdate();
		registerForPairingStateChanged();
		registerForMonitorUpdate();
		// Registers the checkout receiver last; it is independent of the message handlers.
		registerForShowCheckout();
	}

	@Override
	protected void onStart() {
		Ln.i("MainActivity: onStart");
		super.onStart();
        started = true;

		// Removed again in onStop, so alarm changes only trigger updateUI while the activity is
		// visible.
		model.isAlarmedChanged.add(this);

		// initially set currentMode to unknown, so that change to correct mode
		// is recognized and new mode loaded correctly
		model.setCurrentMode(NannyUIMode.unknown);

		// update UI
		// NannyMonitor is started early and calculates NannyState before even
		// the first UI update occurred
		// -> check current nanny state and switch UI as necessary
		updateUI(model.getNannyState(), model.getRemoteNannyState(),
				model.getPairingState());

		// bind services
		bindService(new Intent(this, NannyMonitor.class),
				monitorServiceConnector, Context.BIND_AUTO_CREATE);
		// Bound on every start and unbound unconditionally in onStop, unlike the nanny service,
		// which is bound only in baby mode.
		bindService(new Intent(this, ConnectivityStatusService.class),
				connectivityStatusConnector, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, BillingService.class), billingConnector, 
				Context.BIND_AUTO_CREATE);

		// show upgrade information if not shown for currently running version
		String currentVersionName = Util
				.versionName(getApplicationContext());
		// The comparison ignores case. On a mismatch the update info screen replaces whatever
		// updateUI just showed, and because it stores updateInfo as the current mode,
		// calculateCorrectMode keeps that screen until resetMode is called.
		if (!currentVersionName.equalsIgnoreCase(model
				.getLastUpgradeDialogShown())) {
			changeToUpdateInfoMode();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ln.i( "MainActivity: onResume");
        Ln.i( "checking for play services");
		// Checked on every resume, because Play services can be disabled or updated while the
		// activity is in the background.
		int resultcode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
        Ln.i( "google play services util resultcode: " + resultcode);
		if (resultcode != ConnectionResult.SUCCESS) {
			// A recoverable result, such as an outdated Play services install, shows the error
			// dialog, which lets the user resolve it.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultcode)) {
				dialog = GooglePlayServicesUtil.getErrorDialog(resultcode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST);
				dialog.show();
			} else {
                Ln.i( "This device is not supported. No GooglePlay services");
				// Any other failure throws, so onResume never completes on a device without Play
				// services.
				throw new NannyPhoneFatalException("This device is not supported. No GooglePlay services");
			}
		}
		// Re-evaluated on each resume so a loss of internet while paused resets the remote state
		// before the user sees it.
		updateConnectivityStatus();
	}

	@Override
	protected void onPause() {
		Ln.i("MainActivity: onPause");
		super.onPause();
		// Dismissing here keeps the dialog window from outliving the paused activity.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	@Override
	protected void onStop() {
		Ln.i("MainActivity: onStop");
		super.onStop();

        started = false;
        
        model.isAlarmedChanged.remove(this);

		// The nanny connector is bound only in baby mode, so it is released only if bound; the
		// other three are bound in every onStart and are therefore unbound unconditionally.
		if (nannyServiceConnector.isBound()) {
			nannyServiceConnector.release();
			unbindService(nannyServiceConnector);
		}
		monitorServiceConnector.release();
		connectivityStatusConnector.release();
		unbindService(monitorServiceConnector);
		unbindService(connectivityStatusConnector);
		unbindService(billingConnector);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Ln.i("MainActivity: onDestroy");
		// Reverses everything onCreate set up: the model connection, both receivers, the listeners
		// added to model ports, and every signal and port attached to the handlers.
		model.disconnect();
		unregisterReceiver(serviceStateReceiver);
		unregisterReceiver(pairingStateReceiver);
		model.nannyStateUpdateSignal.remove(nannyStateUpdateListener);
		model.monitorUpdatePort.remove(monitorUpdateListener);
		model.connectivityStatusUpdatePort.remove(connectivityStatusUpdateListener);
		nannyMessageHandler.removeSignal(model.contactUpdateSignal);
		nannyMessageHandler.removeSignal(model.armNannySignal);
		nannyMessageHandler.removeSignal(model.disarmNannySignal);
        nannyMessageHandler.removeSignal(model.thresholdUpdateSignal);
		nannyMessageHandler.removePort(model.nannyStateUpdateSignal);
		nannyMessageHandler.removePort(model.thresholdExcessSignal);
		nannyMessageHandler.removePort(model.monitoringPauseInfoPort);
		nannyMessageHandler.removePort(levelUpdatePort);
		nannyMessageHandler.removePort(thresholdUpdateSignal);
		nannyMessageHandler.removePort(contactUpdateSignal);

		monitorMessageHandler.removePort(model.monitorUpdatePort);
		monitorMessageHandler.removeSignal(model.alarmConfirmedSignal);
		monitorMessageHandler.removePort(model.isAlarmedChanged);

		connectivityStatusHandler.removePort(model.connectivityStatusUpdatePort);

        // Clearing the contexts drops the handlers' reference to the application context once the
        // activity is gone.
        nannyMessageHandler.setContext(null);
        monitorMessageHandler.setContext(null);
        connectivityStatusHandler.setContext(null);
        billingHandler.setContext(null);
	}

	private void addPortsAndSignal() {
		// add ports/signals
	    // the message handlers use the application context

        monitorMessageHandler.setContext(getApplicationContext());
		// The monitor handler receives its context before its ports and signals, the nanny handler
		// after them; onDestroy removes the same set.
		monitorMessageHandler.addPort(model.monitorUpdatePort);
		monitorMessageHandler.addSignal(model.alarmConfirmedSignal);
        monitorMessageHandler.addPort(model.isAlarmedChanged);

		nannyMessageHandler.addSignal(model.contactUpdateSignal);
		nannyMessageHandler.addSignal(model.armNannySignal);
		nannyMessageHandler.addSignal(model.disarmNannySignal);
        nannyMessageHandler.addSignal(model.thresholdUpdateSignal);
		nannyMessageHandler.addPort(model.nannyStateUpdateSignal);
		nannyMessageHandler.addPort(model.thresholdExcessSignal);
		nannyMessageHandler.addPort(levelUpdatePort);
		nannyMessageHandler.addPort(model.monitoringPauseInfoPort);
        nannyMessageHandler.setContext(getApplicationContext());
	}


	private void registerForShowCheckout() {
        IntentFilter filter = new IntentFilter("com.almenia.showCheckout");
        // Fires when a showCheckout broadcast arrives, expected to carry a bundle under buyIntent
        // with a PendingIntent under BUY_INTENT.
        serviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //launch buy intent
                Bundle b = intent.getBundleExtra("buyIntent");
                PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
                // A missing pending intent means the product is already owned, so only a warning
                // is logged and nothing is launched.
                if (buyIntent == null) {
                    Ln.w("product already bought");
                } else {
                    try {
                        // Request code 1001 is what onActivityResult matches to treat the result
                        // as a purchase; the three zeros are the fill-in intent's flag mask, flag
                        // values and extra flags.
                        startIntentSenderForResult(buyIntent.getIntentSender(),
                                        1001,
                                        new Intent(),
                                        Integer.valueOf(0),
                                        Integer.valueOf(0),
                                        Integer.valueOf(0));
                    } catch (IntentSender.SendIntentException e) {
                        Ln.e(e, "could not launch buy intent");
                    }
                }
            }
        };
        registerReceiver(serviceStateReceiver, filter);
    }

    private void registerForPairingStateChanged() {
		IntentFilter filter = new IntentFilter(MessagingService.PAIRING_STATE_CHANGE_INTENT_KEY);
		pairingStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The intent contents are not read; the current pairing state is taken from the
				// model, which the sender is expected to have updated already.
				Ln.i("received pairing state event: "
						+ model.getPairingState());
				updateUI(model.getNannyState(), model.getRemoteNannyState(),
						model.getPairingState());
			}
		};
		registerReceiver(pairingStateReceiver, filter);
	}

	private void registerForNannyStateUpdate() {
		// The listener is kept in a field so onDestroy can remove it from the model; the event
		// payload is ignored and all three states are re-read from the model.
		model.nannyStateUpdateSignal
				.add(nannyStateUpdateListener = new NannyStateUpdateListener() {
					public void receive(NannyStateUpdateEvent data) {
						updateUI(model.getNannyState(),
								model.getRemoteNannyState(),
								model.getPairingState());
					}
				});
	}

	private void registerForLevelUpdate() {
		// This anonymous listener is not stored; it goes away together with levelUpdatePort when
		// onDestroy removes the port from the handler.
		levelUpdatePort.add(new LevelUpdateListener() {
			public void receive(LevelUpdateEvent data) {
				model.setLevel(data.level);
			}
		});
	}

	private void registerForMonitorUpdate() {
        model.monitorUpdatePort
                .add(monitorUpdateListener = new MonitorUpdateListener() {
                    public void receive(MonitorUpdateEvent data) {
                        Ln.i("received monitor update event: "
                                + data.state + " battery="
                                + data.batteryPercent
                                + " remote state: "
                                + data.state + "token: "
                                + data.fromToken
                                + " monitoringStarted="
                                + data.monitoringStarted
                                + " babyName: " + data.babyName);
                        // Starts unpairing only if all of these hold: the update came from another
                        // device (its token differs from this client's), internet is up, the
                        // remote nanny is unarmed, the pairing is not already unpaired, and this
                        // device is not itself activated. For example, a paired parent phone
                        // receiving an unarmed state from the baby phone moves to UNPAIRING, which
                        // calculateCorrectMode turns into parentEnd.
                        if (data.fromToken != null
                                && !data.fromToken
                                .equals(model
                                        .getClientToken())
                                && model.isInternetActive()
                                && model.getRemoteNannyState()
                                .isUnarmed()
                                && !model.getPairingState()
                                .isUnpaired()
                                && !model.getNannyState().isActivated()) {
                            Ln.d("remote nanny state is unarmed. set PairingState to UNPAIRING");
                            model.setPairingState(PairingState.UNPAIRING);
                        }
                        // Passes the event's state as the remote state instead of the model's
                        // stored remote state.
                        updateUI(model.getNannyState(),
                                data.state,
                                model.getPairingState());
                    }
                });
	}

	private void registerForConnectivityStatusUpdate() {
        // The handler needs its context and port before the model's port can deliver events to the
        // listener added below.
        connectivityStatusHandler.setContext(getApplicationContext());
		connectivityStatusHandler.addPort(model.connectivityStatusUpdatePort);
		model.connectivityStatusUpdatePort
				.add(connectivityStatusUpdateListener = new ConnectivityStatusUpdateListener() {
					public void receive(ConnectivityStatusUpdateEvent event) {
						Ln.d("servus: received connectivity status update event");
						Ln.d("airplane: " + model.isAirplaneMode());
						Ln.d("gsm: " + model.isGsmActive());
						Ln.d("internet: " + model.isInternetActive());
						// Event data is only logged through the model's flags; the real work is
						// done by updateConnectivityStatus.
						updateConnectivityStatus();
					}
				});
	}

	private void updateConnectivityStatus() {
		// Without internet an activated remote state cannot be confirmed, so it becomes UNKNOWN
		// and pairing drops back to PAIRING. For example, remote ACTIVATED plus internet lost
		// gives UNKNOWN and PAIRING, which calculateCorrectMode maps to parentConnecting while
		// this device is not activated.
		if (!model.isInternetActive() && model.getRemoteNannyState().isActivated()) {
			model.setRemoteNannyState(NannyState.UNKNOWN);
			Ln.d("set PairingState to PAIRING");
			model.setPairingState(PairingState.PAIRING);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 
	 * @brief determines the correct UI mode depending on the current nanny
	 *        state and remote nanny state and pairing state switches to the new
	 *        mode if nessessary
	 */
	protected void updateUI(NannyState newLocalNannyState,
			NannyState newRemoteNannyState, PairingState newPairingState) {
		// All callers pass the model's current states, except the monitor update listener, which
		// passes the remote state carried in the event.
		Ln.i("MainActivity.updateUI: + \nlocalNannyState=" + newLocalNannyState
				+ "\nremoteNannyState=" + newRemoteNannyState
				+ "\npairingState=" + newPairingState);
		NannyUIMode newMode = calculateCorrectMode(newLocalNannyState,
				newRemoteNannyState, newPairingState,
				model.getCurrentMode());

		Ln.i("MainActivity.updateUI:\nnewMode = " + newMode
				+ "\ncurrentMode= " + model.getCurrentMode());

		// switch to correct Mode
		if (started && getSupportFragmentManager().getBackStackEntryCount() == 0
				&& model.getCurrentMode() != newMode) {
			// we are not in the correct Mode
			Ln.i("MainActivity.updateUI: switching to new mode: " + newMode);
			// A fragment is switched only while started, only with an empty back stack (so a
			// pushed preferences screen is not replaced underneath the user), and only when the
			// mode actually changed. The three baby modes share changeToBabyMode, which only
			// recolours the background when moving between them; noGsm and parentEnd both show the
			// connecting fragment. Modes without a case here, such as updateInfo, change no
			// fragment but are still stored.
			switch (newMode) {

			case noGsm:
				changeToConnectingMode();
				break;
			case babyUnarmed:
				changeToBabyMode();
				break;
			case babyActivated:
				changeToBabyMode();
				break;
			case babyAlarmed:
				changeToBabyMode();
				break;
			case parentConnecting:
				changeToConnectingMode();
				break;
			case parentConnected:
				changeToParentMode(false);
				break;
			case parentEnd:
				changeToConnectingMode();
				break;
			case parentAlarm:
				changeToParentMode(true);
				break;
			case preferences:
				changeToPreferences();
				break;
			}
			// remember the current mode for the next check
			model.setCurrentMode(newMode);
		}
	}

	/**
	 * Branches are checked in priority order, so earlier conditions win. For example, with an
	 * activated remote and a PAIRED state the result is parentConnected whatever the local state
	 * is, before any baby mode is considered.
	 */
	private NannyUIMode calculateCorrectMode(NannyState local,
			NannyState remote, PairingState pairing, NannyUIMode currentMode) {
		NannyUIMode newMode;
		// A debug fake mode overrides everything else, including the update info screen.
		if (DebugModel.isFakeMode()) {
			newMode = DebugModel.getFakeMode();
		} else {
			// Once the update info screen is shown, the mode stays updateInfo until resetMode
			// clears it.
			if (currentMode == NannyUIMode.updateInfo) {
				newMode = NannyUIMode.updateInfo;
			} else {
				// Airplane mode or missing GSM always yields noGsm, except while a fake mode or
				// the update info screen is active.
				if (!model.isAirplaneMode() && model.isGsmActive()) {
					// An alarm that has been raised takes priority over every pairing state.
					if (model.getWasAlarmed()) {
						Ln.d( "switch to parentAlarm because remote.isAlarmed");
						newMode = NannyUIMode.parentAlarm;

					} else if (remote.isActivated()
							&& pairing.isPaired()) {
						Ln.d( "switch to parentConnected because remote.isActivated");
						newMode = NannyUIMode.parentConnected;
					} else if (!local.isActivated() && pairing.isPairing()) {
						Ln.d("switch to parentConnecting because pairing.isPairing");
						newMode = NannyUIMode.parentConnecting;
					}
					// pairing timed out while connecting: stay in connecting
					// mode
					else if (!local.isActivated()
							&& pairing == PairingState.PAIRING_TIMEOUT
							&& currentMode == NannyUIMode.parentConnecting) {
						newMode = NannyUIMode.parentConnecting;
					}
					// paired timed out: go to connecting screen
					else if (!local.isActivated()
							&& pairing == PairingState.PAIRED_TIMEOUT) {
						newMode = NannyUIMode.parentConnecting;
					}
					else if (pairing.isUnpairing() && !local.isActivated() && remote != NannyState.UNKNOWN) {
						Ln.d( "switch to parentEnd because pairing.isUnpairing");
						newMode = NannyUIMode.parentEnd;
					}
					else if (local.isAlarmed()) {
						Ln.d("switch to babyAlarmed because local.isAlarmed");
						newMode = NannyUIMode.babyAlarmed;
					} else if (local.isActivated()) {
						Ln.d("switch to babyArmed because local.isActivated");
						newMode = NannyUIMode.babyActivated;
					} else {
						Ln.d("switch to babyUnarmed because local=" + local
								+ ", remote=" + remote + ", pairing="
								+ pairing);
						newMode = NannyUIMode.babyUnarmed;
					}
				} else {
					// airplane mode or no gsm
					newMode = NannyUIMode.noGsm;
				}
			}
		}
		return newMode;
	}

	public void changeToBabyMode() {
		Ln.i("MainActivity: changingToBabyMode");
		// The fragment is replaced and the nanny service bound only when arriving from a non-baby
		// mode; moving between baby modes only changes the background below.
		if (!model.getCurrentMode().isBaby()) {
			// bind services only when a new UI is inflated
			if (!nannyServiceConnector.isBound()) {
				bindService(new Intent(this, NannyService.class),
						nannyServiceConnector, Context.BIND_AUTO_CREATE);
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.content, new BabyScreenFragment());

			ft.commit();
		}

		// Black background while the local nanny is activated, blue otherwise.
		if (model.getNannyState().isActivated()) {

			mainActivityRoot
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.background_black));
		} else {
			mainActivityRoot
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.background_blue));
		}
	}

	public void changeToPreferences() {
		Ln.i("MainActivity: changingToPreferences");

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		NannyPreferenceFragment nannyPreferenceFragment = new NannyPreferenceFragment();
		ft.replace(R.id.content, nannyPreferenceFragment);
		// The back stack entry makes updateUI ignore mode changes until the user navigates back
		// from preferences.
		ft.addToBackStack(null);
		ft.commit();
	}

	public void onBackPressed() {
		Ln.d("onBackPressed Called");
		super.onBackPressed();
		// Re-evaluates after back navigation so state changes that were ignored while preferences
		// were on the back stack get applied.
		updateUI(model.getNannyState(), model.getRemoteNannyState(),
				model.getPairingState());
	}

	public void changeToConnectingMode() {
		Ln.i("MainActivity: changeToConnectingMode");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.content, new ConnectingFragment());

		ft.commit();
		mainActivityRoot.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.background_grey));
	}

	public void changeToUpdateInfoMode() {
		Ln.i("MainActivity: changeToUpdateInfoMode");
		// Sets the mode itself because this is called from onStart, not through updateUI, and the
		// stored updateInfo mode is what keeps calculateCorrectMode from leaving this screen.
		model.setCurrentMode(NannyUIMode.updateInfo);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.content,
				new UpdateInfoFragment(Util
						.versionName(getApplicationContext())));

		ft.commit();
		mainActivityRoot.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.background_blue));
	}

	private void changeToParentMode(boolean alarm) {
		Ln.i("MainActivity: changing to parent mode with alarm = " + alarm);
		// Parent mode does not talk to NannyService, so an existing binding is released before the
		// parent fragment is shown.
		if (nannyServiceConnector.isBound()) {
			nannyServiceConnector.release();
			unbindService(nannyServiceConnector);
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, new ParentModeFragment());

		ft.commit();

		// Orange background while an alarm is shown, dark green otherwise.
		if (alarm) {
			mainActivityRoot.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.background_orange));
		} else {
			mainActivityRoot.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.background_darkgreen));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ln.d("onActivityResult requestCode: " + requestCode);
        // 1001 is the request code used when launching the buy intent from the checkout receiver.
        if (requestCode == 1001) {
            // RESPONSE_CODE defaults to 0 when the extra is absent; it is only logged.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Ln.d("responsceCode: " + responseCode);
            Ln.d("purchaseData: " + purchaseData);
            Ln.d("dataSignature: "+ dataSignature);
            if (resultCode == RESULT_OK) {
                Ln.d("purchase successfull");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // fails for purchase data without a product id
                    jo.getString("productId");
                    broadcastPurchaseDone(true);
                } catch (JSONException e) {
                    Ln.e(e, "purchase failed");
                    broadcastPurchaseDone(false);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Ln.d("purchase canceled");
                broadcastPurchaseDone(false);
            } else {
                // Any result code other than OK or CANCELED also counts as a failed purchase.
                broadcastPurchaseDone(false);
            }
        } else {
            // forward the result to the fragment shown in the content area
            this.nastyBugWorkaround(requestCode, resultCode, data);
        }

	}

    private void broadcastPurchaseDone(boolean success) {
        Ln.d("broadcastPurchaseDone: ");
        // Receivers must read the result under the exact key SUCESS_EXTRA as spelled here.
        Intent i = new Intent("com.almenia.purchaseDone");
        i.putExtra("SUCESS_EXTRA", success);
        sendBroadcast(i);
    }


    private void nastyBugWorkaround(int requestCode, int resultCode, Intent data) {
        // This override does not call super, so results of requests started by fragments arrive
        // here with the fragment index in the upper bits. Masking keeps the fragment's own request
        // code, for example 0x10005 & 0xFFFF gives 5, and the result goes to whichever fragment
        // currently fills the content area.
        Ln.v("requestCode: "+ (requestCode & 0xFFFF));
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
    }

	// not used but required by OnPreferenceAttachedListener
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}

	public void showPurchaseDialog() {
		EndOfTrialFragment purchaseDialogFragment = new EndOfTrialFragment();
		// Not cancelable, so the user cannot dismiss the end-of-trial dialog with back or an
		// outside tap and must use its own controls.
		purchaseDialogFragment.setCancelable(false);
		purchaseDialogFragment.show(getSupportFragmentManager(),
				"purchase_dialog_fragment");
	}

	@Override
	public void receive(IsAlarmedChangedEvent event) {
		// Alarm changes re-run the mode calculation, where a raised alarm takes top priority.
		updateUI(model.getNannyState(), model.getRemoteNannyState(),
				model.getPairingState());
	}

	public void resetMode() {
		// Setting the mode to unknown ends the sticky update info screen and guarantees the
		// computed mode differs from the stored one, so updateUI always switches fragments,
		// provided the activity is started and the back stack is empty.
		model.setCurrentMode(NannyUIMode.unknown);
		updateUI(model.getNannyState(), model.getRemoteNannyState(),
				model.getPairingState());
	}
}
