/*
 * Robolectric tests of the baby-monitor service's SMS and phone-call flow, driven through the real
 * UI. A fake audio source returns the value of sample for every frame, so a test switches between
 * silence and a loud sound by setting it. arm inserts a contact, goes through the contact picker
 * and taps start; the tests then check NannyServiceModel's state read by reflection, the last SMS
 * caught by the SmsManager shadow, and the activities the app starts. Slow steps are sped up by
 * back-dating timestamps or by short delays set as string preferences.
 */
package com.almenia.android.nanny.services.nanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.services.billing.BillingService;
import com.almenia.android.nanny.services.messaging.MessagingService;
import com.android.vending.billing.PlayStoreStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class NannyServiceTest {
    /**
     * volatile because the test thread writes it while the audio source reads it on whatever
     * thread pulls audio.
     */
    static volatile short sample;
    PhoneHost host;
    MainActivity activity;

    @Before
    public void setUp() {
        // The field is static, so it is reset to silence before each test; a loud value left from
        // an earlier test would raise an alarm at once.
        sample = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                // Every read is filled with the same value and reports the full size as read, so
                // the level seen equals sample.
                Arrays.fill(a, off, off + size, sample);
                return size;
            }
        });
        // The host is built after the audio source is installed, so its recording reads from it.
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    String lastSms() {
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        // null when nothing has been sent since the last clear.
        return p == null ? null : p.getText();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    NannyServiceModel model() throws Exception {
        return (NannyServiceModel) field(host.service(NannyService.class), "model");
    }

    void pref(String key, String value) {
        // Every value is stored as a string, numbers included, and commit writes it before the
        // next step.
        host.app.getSharedPreferences("nannypreferences", 0).edit().putString(key, value).commit();
    }

    /** Launches the app, picks contact "Mum" through the picker and taps start. */
    void arm() {
        ContentValues v = new ContentValues();
        v.put("data1", "+4912345");
        v.put("display_name", "Mum");
        // data1 and display_name are the phone number and name columns; the returned row URI is
        // later handed back as the picker's result.
        Uri row = host.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        activity = host.launch();
        activity.findViewById(R.id.updateInfoConfigureBtn).performClick();
        host.idle();
        activity.findViewById(R.id.select_contact_button).performClick();
        host.idle();
        // The number warning dialog has to be confirmed before the picker request is made.
        ShadowDialog.getLatestDialog().findViewById(R.id.numberWarningOkBtn).performClick();
        host.idle();
        // Answers the picker request with RESULT_OK and the inserted row, as if the user had
        // picked Mum.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(row));
        host.idle();
        // Clearing leaves later getNextStartedActivity checks seeing only call intents.
        shadowOf(host.app).clearNextStartedActivities();
        tapStart();
    }

    void tapStart() {
        activity.findViewById(R.id.babyStartButton).performClick();
        host.idle();
    }

    void callState(int state) {
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class)).setCallState(state);
        // Idling lets the listeners see the new call state before the test goes on.
        host.idle();
    }

    @Test
    public void activationSmsOncePerActivation() throws Exception {
        // A one-second countdown makes the service reach ARMED quickly.
        pref("pref_alive_countdown_seconds", "1");
        arm();
        assertTrue(lastSms().startsWith("Baby monitor started on"));
        assertEquals("+4912345", sms().getLastSentTextMessageParams().getDestinationAddress());
        NannyServiceModel m = model();
        // Clearing first shows that reaching ARMED sends no second activation SMS.
        sms().clearLastSentTextMessageParams();
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.ARMED, 5000));
        assertNull(lastSms());
        // Tapping start while armed leaves the state RECORDING; the next tap begins a new
        // activation, which sends the SMS again.
        tapStart();
        assertEquals(NannyState.RECORDING, m.getNannyState());
        tapStart();
        assertTrue(lastSms().startsWith("Baby monitor started on"));
    }

    @Test
    public void proActivationSmsCarriesClientToken() throws Exception {
        host.stop();
        // The pro product is marked owned before the new host is built, so that host starts as
        // pro.
        PlayStoreStandIn.markOwned(BillingService.NANNYPHONE_PRO_V_1);
        host = new PhoneHost();
        Object messaging = field(host.service(MessagingService.class), "model");
        // Waits for the device's client token, which the activation SMS must then carry.
        assertTrue(host.waitFor(() -> clientToken(messaging) != null, 10000));
        arm();
        // The SMS text is the failure message, so a mismatch shows what was sent.
        assertTrue(lastSms(), lastSms().endsWith("\nNT:" + clientToken(messaging)));
    }

    static String clientToken(Object messagingModel) {
        try {
            // The public getter is found by name, so this helper needs no compile-time type for
            // the model.
            return (String) messagingModel.getClass().getMethod("getClientToken").invoke(messagingModel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void statusSmsAfterDelayWithBattery() throws Exception {
        pref("pref_alive_sms_delay", "1");
        // This battery level is expected to appear in the status text.
        host.setBattery(42);
        arm();
        sms().clearLastSentTextMessageParams();
        Field last = MessagingService.class.getDeclaredField("lastAliveSmsTimestamp");
        last.setAccessible(true);
        // Back-dating the last status SMS by 61 s lets the delay of 1 run out at once, without
        // waiting for it.
        last.setLong(host.service(MessagingService.class), System.currentTimeMillis() - 61000);
        assertTrue(host.waitFor(() -> lastSms() != null, 25000));
        assertEquals("Baby monitor is running. Battery: 42%", lastSms());
    }

    @Test
    public void statusSmsDelayZeroSendsNone() throws Exception {
        // Taken before arming, because the waiting time below is counted from this start.
        long created = System.currentTimeMillis();
        pref("pref_alive_sms_delay", "0");
        arm();
        sms().clearLastSentTextMessageParams();
        Field last = MessagingService.class.getDeclaredField("lastAliveSmsTimestamp");
        last.setAccessible(true);
        // A zero timestamp makes the last status SMS look long overdue, so only the zero delay can
        // keep it from being sent.
        last.setLong(host.service(MessagingService.class), 0);
        // the unpaired status check runs on every fourth 5 s tick, the second one 21 s after start
        host.waitFor(() -> false, created + 23000 - System.currentTimeMillis());
        // Nothing may have been sent by then.
        assertNull(lastSms());
    }

    /** Arms with a countdown of 1 s, then a loud sound raises the alarm: the SMS goes out. */
    private NannyServiceModel armAndAlarm() throws Exception {
        pref("pref_alive_countdown_seconds", "1");
        arm();
        NannyServiceModel m = model();
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.ARMED, 5000));
        // The loud value makes the service move from ARMED to MESSAGE, sending the alarm SMS.
        sample = 5000;
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.MESSAGE, 5000));
        return m;
    }

    @Test
    public void alarmSmsThenCallThenCountdownToArmed() throws Exception {
        NannyServiceModel m = armAndAlarm();
        // Back to silence so the sound does not raise a new alarm after the call.
        sample = 0;
        assertTrue(lastSms().startsWith("First alarm from the baby monitor"));
        // No call is started while the alarm SMS is not yet confirmed as sent.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Firing the SMS's sent PendingIntent plays the radio's confirmation, which moves the
        // service to CALL and dials the contact.
        sms().getLastSentTextMessageParams().getSentIntent().send();
        host.idle();
        assertEquals(NannyState.CALL, m.getNannyState());
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4912345", call.getDataString());

        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Even with the wait back-dated past 10 s, the state stays CALL while the phone is
        // off-hook.
        m.setStartedWaiting(System.currentTimeMillis() - 10001);
        host.waitFor(() -> false, 1200);
        assertEquals(NannyState.CALL, m.getNannyState());
        // Hanging up leads to CALLDONE, then the countdown back to ARMED.
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.CALLDONE, 2000));
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.ARMED, 5000));

        // a second alarm inside the countdown window sends nothing
        sms().clearLastSentTextMessageParams();
        // With a 60 s countdown, a loud sound for 1.5 s neither leaves ARMED nor sends an SMS.
        pref("pref_alive_countdown_seconds", "60");
        sample = 5000;
        host.waitFor(() -> false, 1500);
        assertEquals(NannyState.ARMED, m.getNannyState());
        assertNull(lastSms());
        // Back at one second, the still loud sound raises an alarm whose text counts it as the
        // second.
        pref("pref_alive_countdown_seconds", "1");
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.MESSAGE, 5000));
        assertTrue(lastSms().startsWith("Second alarm"));
    }

    @Test
    public void phoneWithoutDialerCallsNoOne() throws Exception {
        NannyServiceModel m = armAndAlarm();
        // Removing the dialer component and turning on activity checks makes starting an
        // unresolvable activity fail.
        shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName("com.android.server.telecom", "Dialer"));
        shadowOf(host.app).checkActivities(true);
        sms().getLastSentTextMessageParams().getSentIntent().send();
        host.idle();
        assertEquals(NannyState.CALL, m.getNannyState());
        // The service still reaches CALL, but no activity was started.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void unconfirmedAlarmSmsCallsAfter15Seconds() throws Exception {
        NannyServiceModel m = armAndAlarm();
        // Without the sent confirmation, the state stays MESSAGE after 1.2 s.
        host.waitFor(() -> false, 1200);
        assertEquals(NannyState.MESSAGE, m.getNannyState());
        // Back-dating the wait past 15 s makes the service call anyway within the next 2 s.
        m.setStartedWaiting(System.currentTimeMillis() - 15001);
        assertTrue(host.waitFor(() -> m.getNannyState() == NannyState.CALL, 2000));
        assertEquals("tel:+4912345", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
