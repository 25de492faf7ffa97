/*
 * Builds one simulated phone per instance for Robolectric tests. The constructor sets the device
 * state, registers PhoneStore and the dialer, wires the billing service and the app's services,
 * creates them and idles. launch starts MainActivity, and click, idle and waitFor then drive it.
 * stop tears everything down in reverse: it consumes the store's statically kept purchases,
 * destroys the activity and services, and stops the relay.
 */
package com.almenia.android.nanny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.almenia.android.nanny.services.billing.BillingService;
import com.almenia.android.nanny.services.connectivity.ConnectivityStatusService;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.almenia.android.nanny.services.monitor.NannyMonitor;
import com.almenia.android.nanny.services.nanny.NannyService;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import relay.MessageRelay;

/**
 * Does for the app what Android does on a phone, and no more: creates the services of the manifest,
 * binds them, gives the phone a network, storage, a battery, a ringtone, a dialer, an SMS inbox and
 * contacts, resolves the Play Store billing intent to its stand-in, and launches MainActivity. The
 * message server is the relay stand-in on a loopback port.
 */
public class PhoneHost {

    /**
     * The one application Robolectric creates per test, shared by every host in that test.
     * Settings made on it, such as the active network or preferences, therefore carry into a host
     * built after stop.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final MessageRelay relay;
    /**
     * Controllers in creation order, PlayStoreStandIn first; stop destroys them from the end, so
     * that one goes last.
     */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * The last launched activity; null before launch, which stop checks.
     */
    public ActivityController<MainActivity> activity;

    public PhoneHost() {
        // Starts a new relay and uses an empty inbox.
        this(startRelay());
    }

    /**
     * Wraps the checked IOException because the default constructor's this(...) call cannot sit
     * inside a try.
     */
    public static MessageRelay startRelay() {
        try {
            return MessageRelay.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** inbox: body and date (ms) of each SMS already on the phone when the app starts */
    public PhoneHost(MessageRelay relay, String... inbox) {
        this.relay = relay;
        // Published before any service is built, so everything created below can find this relay's
        // URL under nanny.endpoint.
        System.setProperty("nanny.endpoint", relay.url());
        // LTE gives the phone a mobile network; tests set NETWORK_TYPE_UNKNOWN to take it away.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new phone has sent no SMS yet; Robolectric keeps the last one across tests
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // 80 %, sent sticky as the system sends battery status.
        setBattery(80);
        // Lets MediaPlayer prepare the default ringtone URI, with a duration of 3000 ms and no
        // preparation delay; the ring stream volume is then set to a non-zero 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Both authorities get a PhoneStore, and table() picks the inbox table for sms and the
        // phones table for anything else.
        Robolectric.setupContentProvider(PhoneStore.class, "sms");
        Robolectric.setupContentProvider(PhoneStore.class, "com.android.contacts");
        // inbox holds body and date pairs, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException on inbox[i + 1].
        for (int i = 0; i < inbox.length; i += 2) {
            ContentValues sms = new ContentValues();
            sms.put("body", inbox[i]);
            sms.put("date", inbox[i + 1]);
            // Lands in PhoneStore's inbox table because the authority is sms.
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        }

        // the phone's dialer takes calls to tel: numbers
        ComponentName dialer = new ComponentName("com.android.server.telecom", "Dialer");
        // The activity is registered first so the filter below has something to attach to;
        // together they let an ACTION_CALL intent for a tel: URI resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);

        // A bindService call with an equal intent receives the binder of the PlayStoreStandIn
        // created here.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Created at once, unlike the app's services, so its binder exists before BillingService
        // binds.
        ServiceController<PlayStoreStandIn> store = Robolectric.buildService(PlayStoreStandIn.class, billing).create();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = PlayStoreStandIn.class.getName();
        // Lets a service lookup for this intent find PlayStoreStandIn in the store's package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", PlayStoreStandIn.class.getName()), store.get().onBind(billing));
        services.add(store);

        // onBind only hands out each service's messenger, so the binders are known before onCreate binds them
        List<ServiceController<? extends Service>> created = new ArrayList<>();
        // The services are built but not yet created; each one's binder is registered for
        // Intent(app, c).
        for (Class<? extends Service> c : List.of(MessagingService.class, NannyMonitor.class, NannyService.class,
                ConnectivityStatusService.class)) {
            ServiceController<? extends Service> s = Robolectric.buildService(c);
            Intent intent = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.get().onBind(intent));
            created.add(s);
        }
        // Unbinding then does not call onServiceDisconnected, as on Android, where that callback
        // comes only when a bound service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // BillingService.onBind gives null: a phone then calls no onServiceConnected
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BillingService.class));
        // Built with no binder registered for it.
        created.add(Robolectric.buildService(BillingService.class));
        // Creates in list order: MessagingService, NannyMonitor, NannyService,
        // ConnectivityStatusService, then BillingService.
        for (ServiceController<? extends Service> s : created) {
            s.create();
            services.add(s);
        }
        // Runs what the onCreate calls posted, such as service connections.
        idle();
    }

    /**
     * With scale 100 the level is the percent: setBattery(57) reads as 57 %. Because it is sticky,
     * a later registerReceiver for ACTION_BATTERY_CHANGED returns the latest value, even with a
     * null receiver.
     */
    public void setBattery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Returns the first controller whose service is an instance of c, subclasses included, or null
     * when none matches.
     */
    public <T extends Service> T service(Class<T> c) {
        for (ServiceController<? extends Service> s : services) {
            if (c.isInstance(s.get())) {
                return c.cast(s.get());
            }
        }
        return null;
    }

    public MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible. A previously launched activity
        // is replaced in the field here, not destroyed.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity.get();
    }

    /** Taps the view with this id on the launched activity, as a user would, and lets the looper run. */
    public void click(int id) {
        activity.get().findViewById(id).performClick();
        idle();
    }

    public void idle() {
        // Runs the main-looper tasks that are due now; work on the app's own threads goes on
        // regardless.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, with the app's own timers on their threads, until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        // Uses a real wall-clock deadline. The condition is checked after each idle and before the
        // deadline test, so a condition met in the last round still returns true; millis 5000
        // gives up after roughly 5 s.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A 20 ms pause between rounds gives other threads time; an interrupt ends the
                // wait as false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void stop() {
        // the store stand-in keeps what was bought in a static set: a new phone starts unpaid
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(service(PlayStoreStandIn.class).onBind(null));
        // Consumes every owned in-app purchase through the AIDL interface, API version 3, with no
        // continuation token, so the next host starts with nothing owned.
        try {
            for (String data : store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                store.consumePurchase(3, "", new JSONObject(data).getString("purchaseToken"));
            }
        } catch (RemoteException | JSONException e) {
            throw new IllegalStateException(e);
        }
        // The activity goes first, then the services newest first; the final idle runs what
        // teardown posted before the relay stops.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
        idle();
        relay.stop();
    }

    /** The phone's SMS inbox and contacts: one SQLite table for each, the path naming the table. */
    public static class PhoneStore extends ContentProvider {
        /**
         * Each provider instance opens its own in-memory database, so the two registrations are
         * separate stores.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns match the values the tests insert: body and date for SMS, data1 and
            // display_name for contacts.
            db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, body TEXT, date TEXT, address TEXT)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT, display_name TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            return "sms".equals(uri.getAuthority()) ? "inbox" : "phones";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No grouping; projection, selection and order pass through unchanged, so a null
            // projection returns every column.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI; a failed insert yields -1, so the URI ends in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }
    }
}
