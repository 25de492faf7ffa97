/*
 * Robolectric tests of MainActivity on a PhoneHost: the first-start update info, the step to the
 * baby screen, and pairing as parent with a remote baby played through HTTP calls to the relay.
 * They also cover the mode table behind updateUI. Each test gets a new host in setUp and stops it
 * in tearDown. NannyUIModel is one shared instance whose state the tests read and change directly.
 */
package com.almenia.android.nanny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.almenia.android.nanny.fragments.BabyScreenFragment;
import com.almenia.android.nanny.fragments.ParentModeFragment;
import com.almenia.android.nanny.fragments.UpdateInfoFragment;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.PairingState;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageResponseEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.almenia.android.nanny.model.messageContent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PhoneHost host;
    /**
     * The same instance the app uses, so the tests see the mode and pairing state the app sets.
     */
    private final NannyUIModel model = NannyUIModel.instance();

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Fails unless the view is shown, so every text checked is also visible; an id missing from
     * the tree gives a NullPointerException.
     */
    private static String text(View root, int id) {
        View v = root.findViewById(id);
        assertTrue(v.isShown());
        return ((TextView) v).getText().toString();
    }

    /**
     * The fragment in the content container tells which screen is current.
     */
    private static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Works on any root, a dialog's decor view included, unlike host.click, which searches only
     * the activity.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        host.idle();
    }

    /** What the remote phone sends to the message server. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        // With output enabled, HttpURLConnection sends a POST; the reply is read as UTF-8 JSON,
        // and a non-2xx status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(host.relay.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Wraps a message in the relay's send format: the target token, the message class's canonical
     * name as type, and the message's JSON.
     */
    private void send(String to, messageContent m) throws Exception {
        post("/sendMessage", new JSONObject().put("toToken", to).put("type", m.getClass().getCanonicalName()).put("message", m.toJson()));
    }

    @Test
    public void firstStartShowsUpdateInfoWithItsTexts() {
        MainActivity a = host.launch();
        assertTrue(content(a) instanceof UpdateInfoFragment);
        View v = a.getWindow().getDecorView();
        assertEquals("The baby monitor was updated.", text(v, R.id.updateInfoBubble));
        assertEquals(a.getString(R.string.update_info_text_2), text(v, R.id.updateInfoBubble2));
        assertEquals(a.getString(R.string.button_configure), text(v, R.id.updateInfoConfigureBtn));
        assertEquals(a.getString(R.string.headerTitle, Util.versionName(a)), text(v, R.id.header_title));
        assertEquals(a.getString(R.string.headerSubTitle), text(v, R.id.header_subtitle));
        // Must be exactly INVISIBLE; GONE or VISIBLE fails.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.bt_off).getVisibility());
    }

    @Test
    public void configureLeadsToBabyScreen() {
        MainActivity a = host.launch();
        click(a.getWindow().getDecorView(), R.id.updateInfoConfigureBtn);
        assertTrue(content(a) instanceof BabyScreenFragment);
        assertEquals(NannyUIMode.babyUnarmed, model.getCurrentMode());
        assertTrue(a.findViewById(R.id.babyStartButton).isShown());
    }

    @Test
    public void parentScreenOpensWhenRemoteBabyIsActivatedAndPaired() throws Exception {
        // A second device registered on the relay plays the baby, and its token is what the user
        // types into the pairing dialog.
        String baby = post("/device", new JSONObject()).getString("token");
        MainActivity a = host.launch();
        click(a.getWindow().getDecorView(), R.id.updateInfoConfigureBtn);
        click(a.getWindow().getDecorView(), R.id.babyConnectButton);
        // The pairing dialog has its own window, so its views are searched from the latest dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.pairing_peerTokenEditText)).setText(baby);
        click(dialog, R.id.pairingDialogPairBtn);
        assertEquals(PairingState.PAIRING, model.getPairingState());
        JSONArray request = new JSONArray();
        // Polls the baby's mailbox for up to 5 s until the parent's pairing request arrives,
        // collecting every returned message into request.
        assertTrue(host.waitFor(() -> {
            try {
                JSONArray m = post("/getMessages", new JSONObject().put("token", baby)).getJSONArray("messages");
                for (int i = 0; i < m.length(); i++) request.put(m.get(i));
                return request.length() > 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000));
        // The request carries the parent's own token as clientToken, and both replies are
        // addressed to it.
        String parent = new JSONObject(request.getJSONObject(0).getString("message")).getString("clientToken");
        send(parent, new PairingMessageResponseEvent.Builder().setClientToken(baby).build());
        // Battery 57 reappears below in parentBatteryText through parent_battery_label.
        send(parent, new MonitorUpdateEvent.Builder().setState(NannyState.ARMED).setFromToken(baby).setBabyName("Baby").setBatteryPercent(57).build());
        // the parent polls the server every 20 s while it is not yet paired
        assertTrue(host.waitFor(() -> content(a) instanceof ParentModeFragment, 30000));
        // Runs what the screen switch posted before the views are read.
        host.idle();
        View v = a.getWindow().getDecorView();
        assertEquals(NannyUIMode.parentConnected, model.getCurrentMode());
        assertEquals(a.getString(R.string.headerTitle, Util.versionName(a)), text(v, R.id.header_title));
        // The title only has to start the text; infoText may continue past it.
        assertTrue(text(v, R.id.infoText).startsWith(a.getString(R.string.parent_monitoring_title_sleep)));
        assertEquals(a.getString(R.string.parent_battery_label, 57), text(v, R.id.parentBatteryText));
        assertTrue(v.findViewById(R.id.buttonCallBack).isShown());
    }

    @Test
    public void updateInfoShowsOnlyUntilConfiguredForThisVersion() {
        host.launch();
        // a rotation recreates the activity and the update info it shows
        host.activity.recreate();
        host.idle();
        // host.activity.get() is the recreated instance; the reference from the first launch is
        // stale.
        click(host.activity.get().getWindow().getDecorView(), R.id.updateInfoConfigureBtn);
        // Configuring stores the current version name, which keeps update info away on later
        // launches.
        assertEquals(Util.versionName(host.app), model.getLastUpgradeDialogShown());
        // The old activity is destroyed before relaunching, so only one MainActivity is live.
        host.activity.pause().stop().destroy();
        MainActivity a = host.launch();
        assertTrue(content(a) instanceof BabyScreenFragment);
        // Any other stored version, here 0.9, brings update info back on the next launch.
        model.setLastUpgradeDialogShown("0.9");
        host.activity.pause().stop().destroy();
        assertTrue(content(host.launch()) instanceof UpdateInfoFragment);
    }

    @Test
    public void calculateCorrectModeRules() {
        MainActivity a = host.launch();
        // Even with parent-connected states, the mode stays updateInfo before configuring.
        a.updateUI(NannyState.RECORDING, NannyState.ARMED, PairingState.PAIRED);
        assertEquals(NannyUIMode.updateInfo, model.getCurrentMode());
        click(a.getWindow().getDecorView(), R.id.updateInfoConfigureBtn);
        // Each row gives two NannyState arguments, a PairingState and the expected mode, applied
        // in order. The result also depends on the previous mode. Rows four and six have the same
        // inputs, but the fourth follows parentConnecting and stays parentConnecting, while the
        // sixth follows parentEnd and gives babyUnarmed.
        Object[][] rules = {
                {NannyState.RECORDING, NannyState.ARMED, PairingState.PAIRED, NannyUIMode.parentConnected},
                {NannyState.RECORDING, NannyState.RECORDING, PairingState.PAIRED, NannyUIMode.babyUnarmed},
                {NannyState.RECORDING, NannyState.ARMED, PairingState.PAIRING, NannyUIMode.parentConnecting},
                {NannyState.RECORDING, NannyState.UNKNOWN, PairingState.PAIRING_TIMEOUT, NannyUIMode.parentConnecting},
                {NannyState.RECORDING, NannyState.RECORDING, PairingState.UNPAIRING, NannyUIMode.parentEnd},
                {NannyState.RECORDING, NannyState.UNKNOWN, PairingState.PAIRING_TIMEOUT, NannyUIMode.babyUnarmed},
                {NannyState.RECORDING, NannyState.UNKNOWN, PairingState.PAIRED_TIMEOUT, NannyUIMode.parentConnecting},
                {NannyState.RECORDING, NannyState.UNKNOWN, PairingState.UNPAIRING, NannyUIMode.babyUnarmed},
                {NannyState.WAITING, NannyState.UNKNOWN, PairingState.PAIRING, NannyUIMode.babyActivated},
                {NannyState.CALL, NannyState.UNKNOWN, PairingState.PAIRED_TIMEOUT, NannyUIMode.babyAlarmed},
        };
        // no idling in between: the services' own updates would switch back to the real states
        for (Object[] r : rules) {
            a.updateUI((NannyState) r[0], (NannyState) r[1], (PairingState) r[2]);
            // The row, printed as the assertion message, names the failing rule.
            assertEquals(Arrays.toString(r), r[3], model.getCurrentMode());
        }
        a.updateUI(NannyState.RECORDING, NannyState.ARMED, PairingState.PAIRED);
        // Commits the pending fragment swap directly, keeping the rule of not idling the looper.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(a) instanceof ParentModeFragment);
    }
}
