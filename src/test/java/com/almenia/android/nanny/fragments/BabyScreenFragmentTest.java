/*
 * Drives the baby screen through a PhoneHost with a scripted microphone. setUp installs the audio
 * source, builds a host with a 3 s arming countdown, launches the app and passes the update info.
 * Tests then tap, drag and pick contacts as a user would, and use waitFor for results coming from
 * the app's threads. Two tests stop the host and call start again for a second phone within the
 * same test; tearDown stops whichever host is current.
 */
package com.almenia.android.nanny.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.android.vending.billing.PlayStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Baby-side jobs, run from the started app: the microphone level, threshold, contact, arming, connectivity. */
@RunWith(RobolectricTestRunner.class)
public class BabyScreenFragmentTest {
    private final NannyUIModel model = NannyUIModel.instance();
    private PhoneHost host;
    private MainActivity a;
    /**
     * Counts reads across every host in a test and is never reset by start, so only the first read
     * of the whole test returns nothing. A restarted host's recorder hears the wave at once.
     */
    private int reads;
    /**
     * volatile because the test thread writes it and the recorder thread reads it. A square wave
     * of plus and minus amplitude has an RMS equal to amplitude.
     */
    private volatile int amplitude = 1000;

    @Before
    public void setUp() {
        // the microphone: nothing on the first read (recorder start-up), then a square wave
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                // The single empty read stands for recorder start-up; after that, all n requested
                // samples are filled.
                if (reads++ == 0) {
                    return 0;
                }
                for (int i = 0; i < n; i++) {
                    // Even indexes are positive and odd ones negative: at 1000 every sample has
                    // magnitude 1000, so the RMS is 1000.
                    b[off + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                return n;
            }
        });
        start();
    }

    private void start() {
        host = new PhoneHost();
        // Written into nannypreferences before launch so the countdown is 3 s; commit writes
        // synchronously, so the value is in place before the app starts.
        host.app.getSharedPreferences("nannypreferences", 0).edit().putString("pref_alive_countdown_seconds", "3").commit();
        a = host.launch();
        // Update info shows only while this version is unconfigured; on a second start in the same
        // test, findViewById returns null and the tap is skipped.
        View configure = a.findViewById(R.id.updateInfoConfigureBtn);
        if (configure != null) {
            configure.performClick();
            host.idle();
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((ProgressBar) a.findViewById(id)).getProgress();
    }

    /**
     * Phone.CONTENT_URI has authority com.android.contacts, so the row lands in PhoneStore's
     * phones table, and the returned URI is what the picker result carries.
     */
    private Uri phoneRow(String number, String name) {
        ContentValues v = new ContentValues();
        v.put("data1", number);
        v.put("display_name", name);
        return a.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** Taps the contact bubble, confirms the warning and answers the contact picker with the row. */
    private void pickContact(Uri row) {
        host.click(R.id.select_contact_bubble);
        // The number warning dialog comes first, and its OK button opens the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.numberWarningOkBtn).performClick();
        host.idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answers the picker as the contacts app would, with the row URI as data.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(row));
        host.idle();
    }

    private void touch(SeekBar bar, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x lies at the given fraction of the track between the paddings: with padding 10 on each
        // side and width 420, fraction 0.25 gives 10 + 0.25 * 400 = 110. y is the vertical middle.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }

    /**
     * The level is measured on the recorder thread, so the test waits up to 4 s for it.
     */
    @Test
    public void soundLevelReachesSensitivityBar() {
        // RMS 1000 against threshold 0.5: 1000 / (4000 * 0.5) fills half the bar
        assertTrue(host.waitFor(() -> progress(R.id.pb_level_indicator) == 500, 4000));
    }

    @Test
    public void thresholdIsStoredOnlyWhileRecording() {
        SeekBar bar = a.findViewById(R.id.sb_threshold);
        // Kept to show that changing the threshold replaces the bar's progress drawable.
        Object colours = ((ProgressBar) a.findViewById(R.id.pb_level_indicator)).getProgressDrawable();
        touch(bar, MotionEvent.ACTION_DOWN, 0.25f);
        touch(bar, MotionEvent.ACTION_UP, 0.25f);
        float threshold = model.getThreshold();
        // A touch at a quarter of the track stores 0.25, allowing 0.01 for pixel rounding; the
        // same RMS 1000 then fills the bar: 1000 / (4000 * 0.25) = 1, progress 1000.
        assertEquals(0.25f, threshold, 0.01f);
        // A different drawable object shows that the bar's colouring was rebuilt for the new
        // threshold.
        assertNotSame(colours, ((ProgressBar) a.findViewById(R.id.pb_level_indicator)).getProgressDrawable());
        // the same sound now fills the bar
        assertTrue(host.waitFor(() -> progress(R.id.pb_level_indicator) == 1000, 4000));

        // armed, the bar takes no drag and nothing is stored
        host.app.getSharedPreferences("nannypreferences", 0).edit().putString("pref_alive_countdown_seconds", "1").commit();
        // Arming needs a contact; the countdown of 1 s set just above shortens the wait.
        pickContact(phoneRow("+4366012345", "Anna"));
        // Silence, so arming cannot set off an alarm and move the state past ARMED.
        amplitude = 0;
        host.click(R.id.babyStartButton);
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.ARMED, 3000));
        // Idling applies the armed layout, and the bar is fetched again from it.
        host.idle();
        bar = a.findViewById(R.id.sb_threshold);
        touch(bar, MotionEvent.ACTION_DOWN, 0.8f);
        touch(bar, MotionEvent.ACTION_UP, 0.8f);
        // Progress stays at 250, which is 0.25 on the 0 to 1000 scale, and the stored threshold is
        // exactly unchanged.
        assertEquals(250, bar.getProgress());
        assertEquals(threshold, model.getThreshold(), 0f);
    }

    @Test
    public void pickedContactIsStoredAndShown() {
        pickContact(phoneRow("+43 660 1234567", "Grandmother Maximiliane"));
        // The number is stored as picked, spaces included.
        assertEquals("+43 660 1234567", model.getContact().phoneNumber);
        // Long display names are cut to their first 19 characters plus three dots, and the number
        // is shown in parentheses.
        assertEquals("Grandmother Maximil...", text(R.id.parent_phone_name));
        assertEquals("(+43 660 1234567)", text(R.id.parent_phone_number));
    }

    @Test
    public void contactWithoutNumberIsNotStored() {
        // An empty data1 counts as no number: a toast appears and no contact is stored.
        pickContact(phoneRow("", "Anna"));
        assertEquals(a.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        assertNull(model.getContact());
    }

    @Test
    public void armingCountsDownThenArmsAndDisarmingReturns() {
        host.click(R.id.babyStartButton);
        // Without a contact, start only shows provide_number and recording goes on.
        assertEquals(a.getString(R.string.provide_number), ShadowToast.getTextOfLatestToast());
        assertEquals(NannyState.RECORDING, model.getNannyState());

        pickContact(phoneRow("+4366012345", "Anna"));
        host.click(R.id.babyStartButton);
        // With a contact, start begins the countdown: the state is WAITING and the bar's max is
        // the 3 s set in start().
        assertEquals(NannyState.WAITING, model.getNannyState());
        assertEquals(3, ((ProgressBar) a.findViewById(R.id.countdown_progressbar)).getMax());
        // When the label shows 1 second left, progress is 2 of 3, because the bar counts elapsed
        // seconds: 3 - 1 = 2.
        assertTrue(host.waitFor(() -> text(R.id.countdownTextView).equals(a.getString(R.string.monitoringPause_label, 1)), 4000));
        assertEquals(2, progress(R.id.countdown_progressbar));
        // ARMED follows within 2 more seconds; the idle after it applies the armed UI.
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.ARMED, 2000));
        host.idle();
        assertEquals(a.getString(R.string.intro_armed), text(R.id.intro));
        // Armed: a black background, the intro and contact bubble faded to alpha 40, and a locked
        // threshold bar.
        assertEquals(R.drawable.background_black, shadowOf(a.findViewById(R.id.mainActivityRoot).getBackground()).getCreatedFromResId());
        assertEquals(40, a.findViewById(R.id.intro).getBackground().getAlpha());
        assertEquals(40, a.findViewById(R.id.select_contact_bubble).getBackground().getAlpha());
        assertFalse(a.findViewById(R.id.sb_threshold).isEnabled());

        // A second tap disarms at once, with no countdown: blue background, alpha 230, and the bar
        // enabled again.
        host.click(R.id.babyStartButton);
        assertEquals(NannyState.RECORDING, model.getNannyState());
        assertEquals(a.getString(R.string.intro_unarmed), text(R.id.intro));
        assertEquals(230, a.findViewById(R.id.intro).getBackground().getAlpha());
        assertEquals(R.drawable.background_blue, shadowOf(a.findViewById(R.id.mainActivityRoot).getBackground()).getCreatedFromResId());
        assertTrue(a.findViewById(R.id.sb_threshold).isEnabled());
    }

    @Test
    public void connectingScreenTellsWhatIsMissing() {
        // the user switches on airplane mode in the phone's settings and comes back
        host.activity.pause().stop();
        ShadowSettings.setAirplaneMode(true);
        // The broadcast makes the app re-read radio state while the activity is stopped.
        a.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        host.idle();
        // Back in front, the connecting screen names airplane mode.
        host.activity.restart().start().resume();
        host.idle();
        assertEquals(a.getString(R.string.connecting_title_airplane), text(R.id.connectingTitleText));
        assertEquals(a.getString(R.string.connecting_text_airplane), text(R.id.connectingMessageText));

        ShadowSettings.setAirplaneMode(false);
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // With airplane mode off but no mobile network, the broadcast alone switches the screen to
        // the nogsm texts while it is in front.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        a.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        host.idle();
        assertEquals(a.getString(R.string.connecting_title_nogsm), text(R.id.connectingTitleText));
        assertEquals(a.getString(R.string.connecting_text_nogsm), text(R.id.connectingMessageText));

        // mobile network back, internet gone; the user leaves and returns, then pairs with a parent token
        host.activity.pause().stop();
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // A null active network means no internet, and the Wi-Fi state broadcast announces the
        // change.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        host.idle();
        host.activity.restart().start().resume();
        host.idle();
        host.click(R.id.babyConnectButton);
        Dialog pairing = ShadowDialog.getLatestDialog();
        ((EditText) pairing.findViewById(R.id.pairing_peerTokenEditText)).setText("NT:abcdef");
        pairing.findViewById(R.id.pairingDialogPairBtn).performClick();
        // The connecting screen comes up only after pairing starts, so the test waits for its
        // title view to exist.
        assertTrue(host.waitFor(() -> a.findViewById(R.id.connectingTitleText) != null, 2000));
        assertEquals(a.getString(R.string.connecting_title_nointernet), text(R.id.connectingTitleText));
        assertEquals(a.getString(R.string.connecting_text_nointernet), text(R.id.connectingMessageText));
    }

    @Test
    public void proModeWithoutInternetWarnsWhenWaiting() {
        // Stops the host setUp made, so the purchase below is there from the new host's start.
        host.stop();
        // Added to PlayStoreStandIn's static set; tearDown's stop consumes it again.
        PlayStoreStandIn.markOwned("nannyphone_pro_v1");
        // Set on the shared application, which PhoneHost does not reset, so the new host starts
        // without internet.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertTrue(model.isProModus());
        // Starting offline in pro mode reaches WAITING and shows a dialog with
        // connectivity_warning_text.
        host.click(R.id.babyStartButton);
        assertEquals(NannyState.WAITING, model.getNannyState());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.connectivity_warning_text), ((TextView) warning.findViewById(R.id.connectivity_message)).getText().toString());
    }

    @Test
    public void stateSurvivesRestartOfTheApp() {
        pickContact(phoneRow("+4366012345", "Anna"));
        // The countdown is 3 s here, so ARMED comes well within 5 s.
        host.click(R.id.babyStartButton);
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.ARMED, 5000));
        // Android kills the process; START_STICKY brings NannyService back, which restores the state
        host.stop();
        // A new host over the same application and preferences brings back ARMED and the contact
        // without any tap.
        start();
        assertEquals(NannyState.ARMED, model.getNannyState());
        assertEquals(a.getString(R.string.intro_armed), text(R.id.intro));
        assertEquals("Anna", text(R.id.parent_phone_name));
        // the restored armed phone listens: a loud noise raises the alarm
        amplitude = 3000;
        // Amplitude 3000 gives RMS 3000, above 2000 (4000 * 0.5 at the default 0.5 threshold), so
        // the armed phone alarms and moves to MESSAGE.
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.MESSAGE, 5000));
        // PhoneHost cleared the last sent SMS at construction, so this one comes from this test
        // and goes to the picked number.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+4366012345", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("First alarm"));
    }
}
