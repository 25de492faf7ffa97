/*
 * Robolectric tests for how the messaging service takes a parent token from an SMS and asks that
 * parent to pair, through a local MessageRelay server. Each test gets a PhoneHost tied to its own
 * relay: register creates parent tokens on the relay, and inbox drains what the relay holds for a
 * token, where a pairing request shows up as the text REQUEST. setUp builds the host with two
 * inbox messages that carry tokens, and tearDown stops it. registered reads the service's private
 * model by reflection to see when the device has its own client token, and pdu builds raw SMS
 * bytes so an SMS_RECEIVED broadcast can be faked.
 */
package com.almenia.android.nanny.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.model.ContactModel;
import com.almenia.android.nanny.model.NannyConstants;
import com.almenia.android.nanny.model.NannyUIModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import relay.MessageRelay;

@RunWith(RobolectricTestRunner.class)
public class ShortMessageServiceTest {
    /**
     * Text searched for in a drained inbox; finding it means the device sent that parent a pairing
     * request.
     */
    static final String REQUEST = "PairingMessageRequestEvent";
    PhoneHost host;
    /**
     * Tokens of two parents, named by the age of the message that carries each one.
     */
    String newer, older;

    @Before
    public void setUp() {
        // Both parents are registered on the relay before the host is built, so the tokens in its
        // inbox messages already exist on the server.
        MessageRelay relay = PhoneHost.startRelay();
        newer = register(relay);
        older = register(relay);
        long now = System.currentTimeMillis();
        // Arguments come in body and epoch-millisecond pairs: the older token's message is two
        // hours old and the newer one's is one hour (3600000 ms), both inside 12 hours, so only
        // the newer token should get a request.
        host = new PhoneHost(relay, "Hi\nNT:" + older, String.valueOf(now - 2 * 3600000),
                "Hi\nNT:" + newer, String.valueOf(now - 3600000));
    }

    @After
    public void tearDown() {
        // Stopping the host lets the next test start with a fresh host and relay.
        host.stop();
    }

    static String post(MessageRelay relay, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(relay.url() + path).openConnection();
            // With output enabled, writing a body makes HttpURLConnection send a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the input stream waits for the whole response; an HTTP error status throws
            // IOException here.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The unchecked wrap lets post, and so inbox, run inside lambdas passed to waitFor.
            throw new UncheckedIOException(e);
        }
    }

    /** Registers a parent phone with the server and gives its token. */
    static String register(MessageRelay relay) {
        // The regex keeps only the value of the token field; if nothing matches, replaceAll
        // returns the response unchanged.
        return post(relay, "/device", "{}").replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
    }

    /** The messages the server holds for a parent token (handed out once). */
    String inbox(String token) {
        // Because the server hands each message out once, every call drains the inbox, so a check
        // after an earlier success only sees newer messages.
        return post(host.relay, "/getMessages", "{\"token\":\"" + token + "\"}");
    }

    boolean registered() {
        try {
            // The private field is looked up by name, so renaming it breaks this helper only at
            // run time.
            Field f = MessagingService.class.getDeclaredField("model");
            f.setAccessible(true);
            // Wrapping the reflection failure unchecked lets this serve as a method reference for
            // waitFor.
            return ((MessagingServiceModel) f.get(host.service(MessagingService.class))).getClientToken() != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GSM SMS-DELIVER PDU from +4912345 with a UCS-2 body, as the radio hands it over. */
    static byte[] pdu(String body) {
        // UTF-16BE gives two bytes per character, so "Hi" gives 4 bytes; that count is the last
        // header byte written below.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{0, 4, 7, (byte) 0x91, (byte) 0x94, 0x21, 0x43, (byte) 0xF5, 0, 8,
                0x52, 0x21, 0x61, 0, 0, 0, 0, (byte) text.length});
        o.writeBytes(text);
        return o.toByteArray();
    }

    @Test
    public void newestInboxSmsOfLast12HoursStartsPairingAfterRegistration() {
        // waitFor polls the inbox, and 10 s leaves time for the device's own registration before
        // the request.
        assertTrue(host.waitFor(() -> inbox(newer).contains(REQUEST), 10000));
        // The older token is checked once, after the newer one's request has already arrived.
        assertFalse(inbox(older).contains(REQUEST));
    }

    @Test
    public void inboxSmsOlderThan12HoursIsIgnored() {
        host.stop();
        MessageRelay relay = PhoneHost.startRelay();
        String parent = register(relay);
        // A single message 12 hours and one minute old, just outside the window.
        host = new PhoneHost(relay, "NT:" + parent, String.valueOf(System.currentTimeMillis() - 12 * 3600000 - 60000));
        assertTrue(host.waitFor(this::registered, 10000));
        // After registration, one more second passes so a request, if one were sent, would have
        // time to reach the relay.
        host.waitFor(() -> false, 1000);
        assertFalse(inbox(parent).contains(REQUEST));
    }

    @Test
    public void incomingSmsWithTokenStartsPairing() {
        // Pairing from an incoming SMS is only tried after the device holds its own token.
        assertTrue(host.waitFor(this::registered, 10000));
        String parent = register(host.relay);
        // A "pdus" array of raw PDUs with the "format" extra is the layout of the platform's
        // SMS_RECEIVED broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("Baby monitor\nNT:" + parent)}).putExtra("format", "3gpp");
        host.app.sendBroadcast(sms);
        assertTrue(host.waitFor(() -> inbox(parent).contains(REQUEST), 5000));
        // with a contact stored, only its number's SMS gives the token
        contact("+4999999");
        // The same SMS again, now with a stored contact whose number differs from the sender's.
        host.app.sendBroadcast(sms);
        host.waitFor(() -> false, 2000);
        assertFalse(inbox(parent).contains(REQUEST));
        // Same digits as the sender but with a space and a dash; the test expects this to count as
        // a match.
        contact("+49 1234-5");
        host.app.sendBroadcast(sms);
        assertTrue(host.waitFor(() -> inbox(parent).contains(REQUEST), 5000));
    }

    void contact(String number) {
        ContactModel c = new ContactModel();
        c.phoneNumber = number;
        // The model is connected to the app before setContact and disconnected after.
        NannyUIModel ui = NannyUIModel.instance();
        ui.connect(host.app);
        ui.setContact(c);
        ui.disconnect();
    }

    @Test
    public void mockSmsOnlyWhileDebugEnabled() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // commit writes synchronously, so the ShortMessageService built next already sees both
        // flags.
        host.app.getSharedPreferences(NannyConstants.PREF_KEY, 0).edit().putBoolean(NannyConstants.KEY_PREF_ENABLE_DEBUG, true)
                .putBoolean(NannyConstants.KEY_PREF_DEBUG_MOCK_SMS, true).commit();
        new ShortMessageService(host.app).sendSms("+4912345", "hello", null);
        // With debug and mock SMS both on, nothing reaches SmsManager.
        assertNull(sms.getLastSentTextMessageParams());
        // Only the debug flag is cleared and the mock flag stays true, so a real SMS now proves
        // mocking needs debug on.
        host.app.getSharedPreferences(NannyConstants.PREF_KEY, 0).edit().putBoolean(NannyConstants.KEY_PREF_ENABLE_DEBUG, false).commit();
        new ShortMessageService(host.app).sendSms("+4912345", "hello", null);
        assertEquals("hello", sms.getLastSentTextMessageParams().getText());
    }
}
