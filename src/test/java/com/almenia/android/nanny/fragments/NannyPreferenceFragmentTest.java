/*
 * Drives the app's settings screen through Robolectric the way a user would. PhoneHost launches
 * MainActivity and setUp taps past the update info. Each test then opens the settings with the
 * bt_off button, taps preference rows by key, answers their dialogs and goes back. The tests check
 * what the changed preferences do elsewhere: a shorter arming countdown and SMS switched off
 * during a real alarm run, the debug subtitle and fake UI mode, and the defaults written to the
 * shared preferences. model is the process-wide NannyUIModel singleton, so its mode and nanny
 * state carry the effects the assertions read.
 */
package com.almenia.android.nanny.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.NannyUIMode;
import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.Util;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.nanny.NannyState;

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
public class NannyPreferenceFragmentTest {
    /**
     * NannyUIModel.instance() hands back one shared model, so this field sees the same mode and
     * nanny state the activity's fragments update.
     */
    private final NannyUIModel model = NannyUIModel.instance();
    private PhoneHost host;
    private MainActivity activity;

    @Before
    public void setUp() {
        host = new PhoneHost();
        activity = host.launch();
        // Every test starts past the update info screen, on the baby screen, where bt_off opens
        // the settings.
        host.click(R.id.updateInfoConfigureBtn);
    }

    @After
    public void tearDown() {
        // The loud audio source the first test installs is static shadow state; clearing it keeps
        // it from feeding recordings in later tests.
        ShadowAudioRecord.clearSource();
        host.stop();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void back() {
        activity.onBackPressed();
        host.idle();
    }

    /** Taps the settings row with this key, as the user taps it in the list. */
    private Preference tap(String key) {
        // The settings fragment's view is a ListView. Rows are searched in adapter order, and the
        // first Preference whose key matches is clicked with its own row view, with position and
        // id both i.
        ListView list = (ListView) content().getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.idle();
                return (Preference) item;
            }
        }
        // Reached only when no row carries the key, so a misspelled or hidden preference fails the
        // test with the key as the message.
        throw new AssertionError(key);
    }

    /** The views in the slot with this id: one for each child fragment shown there. */
    private int children(int id) {
        // Counts the direct children of the container, so 1 means exactly one child fragment's
        // view is shown there.
        return ((ViewGroup) activity.findViewById(id)).getChildCount();
    }

    private AlertDialog dialog() {
        // The dialog Robolectric recorded last, which is the one the most recently tapped
        // preference opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void chooseContact(String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.DATA, number);
        v.put(Phone.DISPLAY_NAME, "Mum");
        // Puts one phone row into the contacts provider, so that row's Uri can be returned as the
        // picked contact.
        Uri row = activity.getContentResolver().insert(Phone.CONTENT_URI, v);
        host.click(R.id.select_contact_bubble);
        // The contact bubble first shows a number warning; its OK button is what starts the
        // contact pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.numberWarningOkBtn).performClick();
        host.idle();
        // peek leaves the started pick intent queued; the result then carries the inserted row's
        // Uri as data, as the picker would.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        host.idle();
    }

    @Test
    public void settingsSetCountdownAndSmsOffSoAnAlarmCallsAtOnce() {
        host.click(R.id.bt_off);
        // bt_off on the baby screen puts the settings fragment into the content slot.
        assertTrue(content() instanceof NannyPreferenceFragment);
        ((EditTextPreference) tap("pref_alive_countdown_seconds")).getEditText().setText("2");
        // The positive button stores "2" as the countdown. The value is kept as a string, as the
        // default "10" in the last test shows.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The SMS switch defaults to on (see the last test), so one tap turns it off; the final
        // assertion depends on this.
        tap("pref_enable_sms");
        back();
        assertTrue(content() instanceof BabyScreenFragment);
        assertEquals(NannyUIMode.babyUnarmed, model.getCurrentMode());
        // a second visit; the screen comes back with one of each child
        host.click(R.id.bt_off);
        back();
        assertEquals(1, children(R.id.header));
        assertEquals(1, children(R.id.button));

        // Without pro, a contact is needed before arming, and this number is what the call intent
        // must dial.
        chooseContact("0123 456");
        long start = System.currentTimeMillis();
        host.click(R.id.babyStartButton);
        // the default countdown of 10 s arms after more than 9 s
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.ARMED, 8000));
        // Arming inside 9 s is only possible with the stored 2 s countdown, so this shows the
        // setting reached the running monitor.
        assertTrue(System.currentTimeMillis() - start < 9000);
        // While armed, the settings button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_off).getVisibility());

        // From here on, every recorded buffer is filled with samples of 10000 and reported as full
        // by returning size. This steady loud input drives the state to CALL.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 10000);
                return size;
            }
        });
        assertTrue(host.waitFor(() -> model.getNannyState() == NannyState.CALL, 3000));
        // The call intent is looked up on the application's shadow, not on the activity's.
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123 456", call.getDataString());
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // No SMS was recorded: the alarm dialled but sent no text, because SMS was switched off
        // above.
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void debugModeShowsDebugAndTheChosenFakeMode() {
        host.click(R.id.bt_off);
        // Debug defaults to off (see the last test), so a single tap enables it.
        tap("pref_enable_debug");
        back();
        // the baby screen's status bubble made its view anew and listens once
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("com.almenia.pairingStateChanged")).stream()
                .filter(r -> r.getClass().getName().startsWith(StatusFragment.class.getName())).count());
        TextView subtitle = activity.findViewById(R.id.header_subtitle);
        // With debug on and no fake mode, the header subtitle reads just DEBUG.
        assertEquals("DEBUG", subtitle.getText().toString());

        host.click(R.id.bt_off);
        // Fake mode must be enabled before the chosen mode is used; pref_debug_fakeMode then opens
        // a list dialog.
        tap("pref_debug_fakeModeEnabled");
        tap("pref_debug_fakeMode");
        // The item index is looked up in the nanny_ui_modes array, so parentConnected is picked
        // wherever it sits in that list.
        shadowOf(dialog()).clickOnItem(Arrays.asList(activity.getResources().getStringArray(R.array.nanny_ui_modes))
                .indexOf("parentConnected"));
        host.idle();
        // an update while the settings are shown leaves them on screen; back shows the new mode alone
        activity.sendBroadcast(new Intent("com.almenia.pairingStateChanged"));
        host.idle();
        assertTrue(content() instanceof NannyPreferenceFragment);
        back();
        // On back, the fake mode parentConnected is applied, so the parent screen shows with
        // exactly one view in content and one in its header slot.
        assertTrue(content() instanceof ParentModeFragment);
        assertEquals(1, children(R.id.content));
        assertEquals(1, children(R.id.parentModeHeader));
        assertEquals(NannyUIMode.parentConnected, model.getCurrentMode());
        subtitle = activity.findViewById(R.id.header_subtitle);
        // The subtitle joins the debug marker with the fake mode's name.
        assertEquals("DEBUG-FAKEMODE:parentConnected", subtitle.getText().toString());
        // outside the baby screens the settings button shows only in debug mode
        assertTrue(activity.findViewById(R.id.bt_off).isShown());
        // A round trip through the settings from the parent screen must leave one header view and
        // one controls view.
        host.click(R.id.bt_off);
        back();
        assertEquals(1, children(R.id.parentModeHeader));
        assertEquals(1, children(R.id.parentModeControls));
    }

    @Test
    public void openingSettingsStoresTheDefaultsTheCodeReadsAndNoForcePro() {
        host.click(R.id.bt_off);
        // The device-name row opens an edit dialog; the negative button closes it, so the stored
        // text stays as it was.
        Preference device = tap("pref_nanny_device_name");
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        back();
        SharedPreferences sp = Util.getSP(activity, NannyConstants.PREF_KEY);
        // Each fallback is the opposite of the expected value (false where true is expected, true
        // where false is expected, null for strings), so a key that was never written fails the
        // assertion.
        assertTrue(sp.getBoolean(NannyConstants.KEY_PREF_ENABLE_SMS, false));
        assertEquals("10", sp.getString(NannyConstants.KEY_PREF_COUNTDOWN_SECONDS, null));
        assertEquals("15", sp.getString(NannyConstants.KEY_PREF_ALIVE_SMS_DELAY, null));
        assertEquals("babyUnarmed", sp.getString(NannyConstants.KEY_PREF_DEBUG_FAKE_MODE, null));
        assertFalse(sp.getBoolean(NannyConstants.KEY_PREF_ENABLE_DEBUG, true));
        // The force-pro key must be absent, not merely false.
        assertFalse(sp.contains(NannyConstants.KEY_PREF_DEBUG_FORCE_PRO));
        // the device name the messaging service made up is the one the settings show
        assertEquals(sp.getString(NannyConstants.KEY_PREF_NANNY_DEVICE_NAME, null), ((EditTextPreference) device).getText());
        assertTrue(((EditTextPreference) device).getText().startsWith("NannyPhone-"));
    }
}
