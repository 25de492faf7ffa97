/*
 * Runs one app instance against a MessageRelay HTTP server and plays the second phone by calling
 * the relay directly. /device creates a token, /sendMessage posts a typed message to a token and
 * /getMessages fetches what was sent to one. MessagingServiceModel and MonitorModel are connected
 * to the app, so tests can read the tokens and the pairing, service and nanny states, and can move
 * the last ping time back to force timeouts. Helpers launch to the baby screen, open the pairing
 * dialog and complete the pairing handshake. Most waits use POLL_MS because the app talks to the
 * relay through its timer.
 */
package com.almenia.android.nanny.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.model.ContactModel;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.model.messageContent;
import com.almenia.android.nanny.services.billing.BillingService;
import com.almenia.android.nanny.services.messaging.signals.CallMeBackEvent;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageRequestEvent;
import com.almenia.android.nanny.services.messaging.signals.PairingMessageResponseEvent;
import com.almenia.android.nanny.services.monitor.MonitorModel;
import com.almenia.android.nanny.services.monitor.PingEvent;
import com.almenia.android.nanny.services.monitor.signals.MonitorUpdateEvent;
import com.almenia.android.nanny.services.nanny.NannyState;
import com.android.vending.billing.PlayStoreStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import relay.MessageRelay;

/** One app instance per test; the test plays the other phone over the relay. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Four MessagingService timer periods plus 5000 ms of slack: the wait for anything that
     * reaches the app or the relay through the app's periodic work.
     */
    private static final long POLL_MS = 4 * MessagingService.TIMER_PERIOD_MS + 5000;
    /**
     * Gives the running test's method name, which setUp reads to choose per-test setup.
     */
    @Rule
    public TestName name = new TestName();
    private PhoneHost host;
    private MessageRelay relay;
    private final MessagingServiceModel ms = new MessagingServiceModel();
    private final MonitorModel mm = new MonitorModel();
    /**
     * Messages fetched by awaitMessage but not yet matched; emptied after each match.
     */
    private final List<JSONObject> inbox = new ArrayList<>();

    @Before
    public void setUp() {
        relay = PhoneHost.startRelay();
        // Tests whose names begin with serverDown start with the relay stopped, so the app first
        // meets no server.
        if (name.getMethodName().startsWith("serverDown")) {
            relay.stop();
        }
        // Tests whose names begin with baby own the pro product, so the baby phone arms without
        // needing a chosen contact.
        if (name.getMethodName().startsWith("baby")) {
            PlayStoreStandIn.markOwned(BillingService.NANNYPHONE_PRO_V_1);
        }
        // The host is built only after these choices, so the app starts against the relay as left
        // here.
        host = new PhoneHost(relay);
        // Both models are connected to the app before any test reads state through them.
        ms.connect(host.app);
        mm.connect(host.app);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the listener that parentAlarmRingsUntilConfirmed installs, so players in later
        // tests are not collected.
        ShadowMediaPlayer.setCreateListener(null);
        ms.disconnect();
        mm.disconnect();
        host.stop();
        // serverDown tests assign a second server on the same port to relay. That server differs
        // from host.relay, and only in that case is it stopped here.
        if (relay != host.relay) {
            relay.stop();
        }
    }

    private JSONObject http(String method, String path, JSONObject body) throws Exception {
        // Every call sends a JSON body, DELETE included, and parses the whole response as one JSON
        // object. A non-2xx status makes getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(host.relay.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void send(String to, String from, messageContent m) throws Exception {
        // The relay receives the class's canonical name as type and the event's toJson output as
        // message.
        http("POST", "/sendMessage", new JSONObject().put("toToken", to).put("fromToken", from)
                .put("type", m.getClass().getCanonicalName()).put("message", m.toJson()));
    }

    private JSONObject getMessages(String token) throws Exception {
        return http("POST", "/getMessages", new JSONObject().put("token", token));
    }

    /** Collects what the app sent to the token until a message of the type arrived; returns its content. */
    private JSONObject awaitMessage(String token, Class<?> type, long millis) throws Exception {
        // Each poll appends every fetched message to inbox. The wait ends once a message whose
        // messageType equals this canonical name is there, or fails after millis.
        String t = type.getCanonicalName();
        assertTrue("no " + t, host.waitFor(() -> {
            try {
                JSONArray a = getMessages(token).getJSONArray("messages");
                for (int i = 0; i < a.length(); i++) {
                    inbox.add(a.getJSONObject(i));
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed request is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return inbox.stream().anyMatch(m -> t.equals(m.optString("messageType")));
        }, millis));
        // The first matching message wins. Clearing inbox afterwards drops every other collected
        // message, so the next wait sees only new ones.
        JSONObject m = inbox.stream().filter(x -> t.equals(x.optString("messageType"))).findFirst().get();
        inbox.clear();
        // The message field holds a JSON string, which is parsed again to give the event's
        // content.
        return new JSONObject(m.optString("message"));
    }

    private static MonitorUpdateEvent update(NannyState state, String from) {
        // The default battery of 57.6 appears as 58% on the parent screen, as
        // parentMonitorsBabyAndTimesOut checks.
        return update(state, from, 57.6);
    }

    private static MonitorUpdateEvent update(NannyState state, String from, double battery) {
        // The alarm counter is 1 only for ALARM updates and 0 otherwise.
        return new MonitorUpdateEvent.Builder().setState(state).setBatteryPercent(battery).setBabyName("Crib")
                .setAlarmCounter(state == NannyState.ALARM ? 1 : 0).setFromToken(from).build();
    }

    private View view(int id) {
        // Views are looked up in host.activity's current instance rather than in a stored
        // reference.
        return host.activity.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String registered() {
        // Registration must finish within 5 s; the value returned is the app's own client token.
        assertTrue(host.waitFor(() -> mm.getMessagingServiceState() == MessagingServiceState.REGISTERED_WITH_BACKEND, 5000));
        return ms.getClientToken();
    }

    private MainActivity launchToBabyScreen() {
        MainActivity a = host.launch();
        // Same step as the other test classes' setUp: it leaves the update info for the baby
        // screen.
        view(R.id.updateInfoConfigureBtn).performClick();
        host.idle();
        return a;
    }

    private View pairingDialog(MainActivity a) {
        view(R.id.babyConnectButton).performClick();
        host.idle();
        // The pairing dialog fragment is found by tag in the activity's manager. Its window's
        // decor view holds the token field and the buttons.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pairing_dialog_fragment");
        return d.getDialog().getWindow().getDecorView();
    }

    private void enterToken(View dialog, String token) {
        ((EditText) dialog.findViewById(R.id.pairing_peerTokenEditText)).setText(token);
        // The pair button checks the typed token and starts pairing only when it is accepted.
        dialog.findViewById(R.id.pairingDialogPairBtn).performClick();
        host.idle();
    }

    /** The app is the parent phone; the test is the baby phone, which answers and sends its state. */
    private String pairAsParent() throws Exception {
        // Sequence: the app registers as parent, the test creates a baby token at the relay and
        // enters it, then checks that the pairing request names the parent token. It then answers
        // and sends an ARMED update. Pairing counts as done once the state is PAIRED and the
        // battery text exists.
        MainActivity a = launchToBabyScreen();
        String parent = registered();
        String baby = http("POST", "/device", new JSONObject()).getString("token");
        enterToken(pairingDialog(a), baby);
        assertEquals(parent, awaitMessage(baby, PairingMessageRequestEvent.class, 5000).getString("clientToken"));
        send(parent, baby, new PairingMessageResponseEvent.Builder().setClientToken(baby).build());
        send(parent, baby, update(NannyState.ARMED, baby));
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRED
                && view(R.id.parentBatteryText) != null, POLL_MS));
        return baby;
    }

    @Test
    public void registersWithServerOnStart() throws Exception {
        String token = registered();
        // The server's token passes the app's own format check and is still known to the relay.
        assertTrue(MessagingService.isValidToken(token));
        assertTrue(getMessages(token).getBoolean("tokenValid"));
    }

    @Test
    public void serverDownStaysInitAndRegistersLater() throws Exception {
        // With no server, the service stays in INIT and holds no client token.
        assertTrue(host.waitFor(() -> mm.getMessagingServiceState() == MessagingServiceState.INIT, 5000));
        assertNull(ms.getClientToken());
        // The new relay listens on the old port, so the app's configured URL reaches it unchanged.
        relay = MessageRelay.start(URI.create(host.relay.url()).getPort());
        assertTrue(host.waitFor(() -> mm.getMessagingServiceState() == MessagingServiceState.REGISTERED_WITH_BACKEND, POLL_MS));
        assertTrue(getMessages(ms.getClientToken()).getBoolean("tokenValid"));
    }

    @Test
    public void pairsAsParentByToken() throws Exception {
        MainActivity a = launchToBabyScreen();
        String parent = registered();
        String baby = http("POST", "/device", new JSONObject()).getString("token");
        View dialog = pairingDialog(a);
        // "abc" fails the app's token check, so an error shows and pairing never starts.
        enterToken(dialog, "abc");
        assertEquals("Token is not valid.", ((TextView) dialog.findViewById(R.id.pairing_error_textview)).getText().toString());
        assertEquals(PairingState.UNPAIRED, ms.getPairingState());
        enterToken(dialog, baby);
        // A valid token moves the state to PAIRING and shows the connecting screen with that
        // token.
        assertEquals(PairingState.PAIRING, ms.getPairingState());
        assertEquals("Connecting", text(R.id.connectingTitleText));
        assertTrue(text(R.id.connectingMessageText).contains(baby));
        assertEquals(parent, awaitMessage(baby, PairingMessageRequestEvent.class, 5000).getString("clientToken"));
        send(parent, baby, new PairingMessageResponseEvent.Builder().setClientToken(baby).build());
        send(parent, baby, update(NannyState.ARMED, baby));
        assertTrue(host.waitFor(() -> view(R.id.parentBatteryText) != null, POLL_MS));
        // After the response and the first update, the parent is PAIRED, the service is alive and
        // the baby's token is the peer.
        assertEquals(PairingState.PAIRED, ms.getPairingState());
        assertEquals(MessagingServiceState.PAIRED_ALIVE, mm.getMessagingServiceState());
        assertEquals(baby, ms.getPeerToken());
        // a token the server no longer knows sends the app back to INIT, and it registers anew
        http("DELETE", "/device/" + parent, new JSONObject());
        // Deleting the parent's token at the relay must end in a new, valid token. Up to two
        // POLL_MS are allowed: one for the rejected poll and one for the new registration.
        assertTrue(host.waitFor(() -> !parent.equals(ms.getClientToken()) && MessagingService.isValidToken(ms.getClientToken()), 2 * POLL_MS));
    }

    @Test
    public void connectingScreenStoresTypedTokenAndCancels() {
        MainActivity a = launchToBabyScreen();
        registered();
        // "ABCDEF" is accepted as a token, so the connecting screen opens.
        enterToken(pairingDialog(a), "ABCDEF");
        EditText input = (EditText) view(R.id.connectingTokenInputEditText);
        input.setText("xy");
        // Pressing done on the keyboard stores the typed text as the peer token. The screen then
        // shows No token with the input still visible.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("xy", ms.getPeerToken());
        assertEquals("No token", text(R.id.connectingTitleText));
        assertEquals(View.VISIBLE, view(R.id.connectingTokenInput).getVisibility());
        // Cancel returns the state to UNPAIRED and brings back the baby screen's start button.
        view(R.id.connectingCancelButton).performClick();
        host.idle();
        assertEquals(PairingState.UNPAIRED, ms.getPairingState());
        assertEquals(View.VISIBLE, view(R.id.babyStartButton).getVisibility());
    }

    @Test
    public void babyArmsAndAnswersPairing() throws Exception {
        launchToBabyScreen();
        String baby = registered();
        // As pro, the baby arms without a contact, and arming starts PAIRING.
        view(R.id.babyStartButton).performClick();
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRING, 2000));
        String parent = http("POST", "/device", new JSONObject()).getString("token");
        // The test, acting as parent, asks to pair. The baby must answer with its own token and
        // then send its state.
        send(baby, parent, new PairingMessageRequestEvent.Builder().setClientToken(parent).setPeerName("Mum").build());
        assertEquals(baby, awaitMessage(parent, PairingMessageResponseEvent.class, POLL_MS).getString("clientToken"));
        assertEquals(MessagingServiceState.PAIRED_ALIVE, mm.getMessagingServiceState());
        JSONObject state = awaitMessage(parent, MonitorUpdateEvent.class, POLL_MS);
        assertEquals(baby, state.getString("fromToken"));
        // The state sent in the update must be one of the activated states.
        assertTrue(NannyState.valueOf(state.getString("state")).isActivated());
        // A ping from the parent completes pairing on the baby's side.
        send(baby, parent, new PingEvent.Builder().setFromToken(parent).setPeerName("Mum").build());
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRED, POLL_MS));
    }

    @Test
    public void parentMonitorsBabyAndTimesOut() throws Exception {
        String baby = pairAsParent();
        String parent = ms.getClientToken();
        // The baby name Crib from the update appears in the info text.
        assertTrue(text(R.id.infoText).contains("Crib"));
        assertEquals("Battery of the baby phone: 58%", text(R.id.parentBatteryText));
        assertEquals(NannyState.ARMED, ms.getRemoteNannyState());
        // An ALARM from a token that is not the peer must be ignored. The later battery update
        // still shows, and no alarm is recorded.
        send(parent, "STRANGER", update(NannyState.ALARM, "STRANGER"));
        send(parent, baby, update(NannyState.ARMED, baby, 40));
        assertTrue(host.waitFor(() -> text(R.id.parentBatteryText).endsWith(" 40%"), POLL_MS));
        assertFalse(mm.getWasAlarmed());
        // The parent pings its peer with its own token as fromToken.
        assertEquals(parent, awaitMessage(baby, PingEvent.class, POLL_MS).getString("fromToken"));
        // no word from the baby for longer than PAIRED_TIMEOUT_MS
        mm.setLastPing(System.currentTimeMillis() - MessagingService.PAIRED_TIMEOUT_MS - 1000);
        // With lastPing moved back past PAIRED_TIMEOUT_MS, the parent drops to PAIRED_TIMEOUT and
        // shows No answer.
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRED_TIMEOUT, POLL_MS));
        assertEquals("No answer", text(R.id.connectingTitleText));
        // An update from the baby then makes the parent request pairing again, and the response
        // restores PAIRED.
        send(parent, baby, update(NannyState.ARMED, baby));
        awaitMessage(baby, PairingMessageRequestEvent.class, POLL_MS);
        send(parent, baby, new PairingMessageResponseEvent.Builder().setClientToken(baby).build());
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRED, POLL_MS));
        // no update for a minute
        mm.setLastPing(System.currentTimeMillis() - 61000);
        // With lastPing 61 s in the past, the remote state is reset to UNKNOWN within 15 s.
        assertTrue(host.waitFor(() -> ms.getRemoteNannyState() == NannyState.UNKNOWN, 15000));
    }

    @Test
    public void parentAlarmRingsUntilConfirmed() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the test can check which of them are
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String baby = pairAsParent();
        send(ms.getClientToken(), baby, update(NannyState.ALARM, baby));
        // An alarm update shows the confirm button and the awake text, starts vibration and plays
        // a sound.
        assertTrue(host.waitFor(() -> view(R.id.confirmAlarmBtn).getVisibility() == View.VISIBLE, POLL_MS));
        assertTrue(text(R.id.infoText).startsWith("Your baby is awake!"));
        assertTrue(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // a second alarm before the confirmation: the one confirmation silences both
        int rung = players.size();
        send(ms.getClientToken(), baby, update(NannyState.ALARM, baby));
        // The second alarm creates another player rather than reusing the first.
        assertTrue(host.waitFor(() -> players.size() > rung, POLL_MS));
        view(R.id.confirmAlarmBtn).performClick();
        assertTrue(host.waitFor(() -> view(R.id.confirmAlarmBtn).getVisibility() == View.GONE, 2000));
        assertFalse(mm.getWasAlarmed());
        // One confirmation hides the button, clears wasAlarmed and stops every player created.
        assertTrue(players.stream().noneMatch(MediaPlayer::isPlaying));
    }

    @Test
    public void parentAsksBabyToCallBack() throws Exception {
        String baby = pairAsParent();
        view(R.id.buttonCallBack).performClick();
        host.idle();
        // Call back sends a CallMeBackEvent with airplanemode false to the baby and opens help
        // explaining it.
        assertFalse(awaitMessage(baby, CallMeBackEvent.class, 5000).getBoolean("airplanemode"));
        // The help dialog lives in the child manager of the parent controls fragment, which itself
        // sits in the content fragment's child manager.
        Fragment controls = host.activity.get().getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.parentModeControls);
        DialogFragment dialog = (DialogFragment) controls.getChildFragmentManager().findFragmentByTag("help_dialog_fragment");
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.help_message)).getText().toString().contains("will call you back"));
        dialog.dismiss();
        // Tapping the info text opens help again, this time with the how-to text.
        view(R.id.callBackInfoText).performClick();
        host.idle();
        dialog = (DialogFragment) controls.getChildFragmentManager().findFragmentByTag("help_dialog_fragment");
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.help_message)).getText().toString().startsWith("Press Call me back"));
    }

    @Test
    public void babyCallsParentBackWhenAsked() throws Exception {
        launchToBabyScreen();
        String baby = registered();
        // The contact is set on the model directly instead of through the picker; its number is
        // what the call must dial.
        ContactModel parentPhone = new ContactModel();
        parentPhone.phoneNumber = "+4915112345678";
        parentPhone.displayName = "Mum";
        NannyUIModel.instance().setContact(parentPhone);
        view(R.id.babyStartButton).performClick();
        assertTrue(host.waitFor(() -> ms.getPairingState() == PairingState.PAIRING, 2000));
        // The call-back request comes from the token PARENT, which the baby was never paired with,
        // and it still triggers the call.
        send(baby, "PARENT", new CallMeBackEvent.Builder().build());
        // The nanny state reaches CALL, and an ACTION_CALL intent with a tel: URI of the contact's
        // number is started.
        assertTrue(host.waitFor(() -> ms.getNannyState() == NannyState.CALL, POLL_MS));
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4915112345678", call.getDataString());
    }

    @Test
    public void unregisterDropsTokenAtServer() throws Exception {
        String token = registered();
        // unregisterClientToken clears the client token at once; the relay reports the token as
        // invalid only later, hence the wait.
        host.service(MessagingService.class).unregisterClientToken();
        assertNull(ms.getClientToken());
        assertTrue(host.waitFor(() -> {
            try {
                return !getMessages(token).getBoolean("tokenValid");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
    }
}
