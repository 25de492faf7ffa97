/*
 * Exercises in-app billing end to end on a launched MainActivity. PlayStoreStandIn answers
 * purchase queries and is told which product is owned, and BillingService is recreated to read
 * ownership again. The purchase dialog is driven from the teaser through to the checkout result.
 * Assertions read pro and armed state from the shared NannyUIModel and the visible effect from the
 * header title. Free use is counted by a trial file in TrialService's album storage directory. The
 * tests arm against it, see pro skip it and see consuming the product delete it.
 */
package com.almenia.android.nanny.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.almenia.android.nanny.MainActivity;
import com.almenia.android.nanny.PhoneHost;
import com.almenia.android.nanny.R;
import com.almenia.android.nanny.fragments.EndOfTrialFragment;
import com.almenia.android.nanny.fragments.HelpDialogFragment;
import com.almenia.android.nanny.fragments.PurchaseDialogFragment;
import com.almenia.android.nanny.model.NannyUIModel;
import com.almenia.android.nanny.services.messaging.TrialService;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * The one product every test buys, owns or consumes.
     */
    static final String SKU = BillingService.NANNYPHONE_PRO_V_1;
    /**
     * A checkout answer with RESPONSE_CODE 0 and purchase data naming SKU with a token. On its own
     * it grants no pro, as canceledOrUnconfirmedCheckoutStaysFree shows.
     */
    final Intent paidResult = new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"token-" + SKU + "\"}");
    PhoneHost host;
    MainActivity activity;
    NannyUIModel model = NannyUIModel.instance();

    @Before
    public void setUp() {
        host = new PhoneHost();
        activity = host.launch();
        host.click(R.id.updateInfoConfigureBtn);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    IInAppBillingService store() {
        // Binds PlayStoreStandIn directly and wraps its binder, so the test can query the owned
        // purchases itself.
        return IInAppBillingService.Stub.asInterface(host.service(PlayStoreStandIn.class).onBind(null));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    FragmentManager babyScreen() {
        // The baby screen fragment in R.id.content keeps the teaser, contact and dialog fragments
        // in its child manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager();
    }

    /** The phone starts the app's billing service anew, as on the app's next start. */
    void restartBilling() {
        // Only the first BillingService controller is destroyed and removed. The loop stops right
        // after the removal, so it never goes on iterating over the changed collection.
        for (ServiceController<? extends Service> s : host.services) {
            if (s.get() instanceof BillingService) {
                s.destroy();
                host.services.remove(s);
                break;
            }
        }
        // Ownership is checked again by a freshly created service; that is how markOwned before
        // this call turns pro on.
        host.services.add(Robolectric.buildService(BillingService.class).create());
        host.idle();
    }

    /** Picks the parent's number with the phone's contact picker. */
    void pickContact() {
        ContentValues v = new ContentValues();
        // Raw column names for Phone.DATA and Phone.DISPLAY_NAME.
        v.put("data1", "+4915112345678");
        v.put("display_name", "Mum");
        Intent result = new Intent().setData(host.app.getContentResolver().insert(Phone.CONTENT_URI, v));
        host.click(R.id.select_contact_button);
        ((DialogFragment) babyScreen().findFragmentById(R.id.contact).getChildFragmentManager()
                .findFragmentByTag("phonenumber_warning_dialog_fragment")).getView().findViewById(R.id.numberWarningOkBtn).performClick();
        // The number warning lives in the contact fragment's child manager. Its OK button starts
        // the picker, and that intent gets the inserted row back as its result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        host.idle();
    }

    /** Opens the purchase dialog from the teaser, taps buy and answers the checkout as the Play Store would. */
    void checkout(boolean paid, int resultCode, Intent data) {
        host.click(R.id.teaser);
        DialogFragment dialog = (DialogFragment) babyScreen().findFragmentByTag("purchase_dialog_fragment");
        assertTrue(dialog instanceof PurchaseDialogFragment);
        assertEquals(Html.fromHtml(activity.getString(R.string.purchase_dialog_text)).toString(),
                ((TextView) dialog.getView().findViewById(R.id.purchase_message_textview)).getText().toString());
        dialog.getView().findViewById(R.id.purchaseDialogBuyBtn).performClick();
        host.idle();
        // The purchase flow starts an intent sender with request code 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        // The buy intent's sku extra must name the product.
        assertEquals(SKU, buy.getStringExtra("sku"));
        // Ownership is recorded before the result arrives, so the app's check after checkout finds
        // the purchase.
        if (paid) {
            PlayStoreStandIn.markOwned(SKU);
        }
        shadowOf(activity).receiveResult(buy, resultCode, data);
        host.idle();
        // The purchase dialog closes after any result, paid or not.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void unpaidStaysFreeAndOwnedProductSwitchesProOn() {
        assertEquals("Baby Monitor 1.0", text(R.id.header_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teaserLink).getVisibility());
        host.click(R.id.babyStartButton);
        // In the free version with no contact, start is refused with the provide_number toast.
        assertEquals(activity.getText(R.string.provide_number), ShadowToast.getTextOfLatestToast());
        assertFalse(model.isArmed());

        PlayStoreStandIn.markOwned(SKU);
        restartBilling();
        assertTrue(model.isProModus());
        assertEquals("Baby Monitor Pro 1.0", text(R.id.header_title));
        assertEquals(View.GONE, activity.findViewById(R.id.teaserLink).getVisibility());
        // Pro hides the teaser link and turns the teaser text into a tip.
        assertTrue(text(R.id.teaserText).startsWith("Tip:"));
        // pro arms without a contact and uses no trial credit
        host.click(R.id.babyStartButton);
        assertTrue(model.isArmed());
        // In pro, arming writes no trial file.
        assertFalse(new File(new TrialService().getAlbumStorageDir(), "lairT_2017.txt").exists());
    }

    @Test
    public void purchaseFromTeaserSwitchesProOn() {
        checkout(true, Activity.RESULT_OK, paidResult);
        assertTrue(model.isProModus());
        assertEquals("Baby Monitor Pro 1.0", text(R.id.header_title));

        host.click(R.id.teaser);
        // In pro, the teaser opens help instead of the purchase dialog.
        assertTrue(babyScreen().findFragmentByTag("help_dialog_fragment") instanceof HelpDialogFragment);
        // a rotation recreates the activity with the help dialog it shows
        host.activity.recreate();
        host.idle();
        // After recreate, the new activity is reached through host.activity, because the old
        // instance is gone.
        assertTrue(host.activity.get().findViewById(R.id.babyStartButton).isShown());
    }

    @Test
    public void canceledOrUnconfirmedCheckoutStaysFree() {
        // RESULT_CANCELED with RESPONSE_CODE 1 leaves the app free.
        checkout(false, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(model.isProModus());
        // a result the store does not confirm by an owned purchase gives no pro
        checkout(false, Activity.RESULT_OK, paidResult);
        // The second checkout delivered a paid result, but nothing was marked owned, so the app
        // stays free.
        assertFalse(model.isProModus());
        assertEquals("Baby Monitor 1.0", text(R.id.header_title));
    }

    @Test
    public void tenTrialArmsThenEndOfTrial() {
        pickContact();
        // Each pass arms and then disarms; these ten arms are the whole free allowance.
        for (int i = 0; i < 10; i++) {
            host.click(R.id.babyStartButton);
            assertTrue("arm " + i, model.isArmed());
            host.click(R.id.babyStartButton);
            assertFalse(model.isArmed());
        }
        // The eleventh start is refused. EndOfTrialFragment is then shown under the purchase
        // dialog tag, in the activity's own manager rather than the baby screen's.
        host.click(R.id.babyStartButton);
        assertFalse(model.isArmed());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment") instanceof EndOfTrialFragment);
    }

    @Test
    public void consumeTakesProBackAndResetsTrial() throws Exception {
        pickContact();
        // One arm and disarm in the free version creates the trial file.
        host.click(R.id.babyStartButton);
        host.click(R.id.babyStartButton);
        File trial = new File(new TrialService().getAlbumStorageDir(), "lairT_2017.txt");
        assertTrue(trial.exists());
        PlayStoreStandIn.markOwned(SKU);
        restartBilling();
        assertTrue(model.isProModus());

        // This broadcast makes the billing side consume the owned products.
        host.app.sendBroadcast(new Intent("com.almenia.consumProducts"));
        host.idle();
        assertFalse(model.isProModus());
        assertEquals("Baby Monitor 1.0", text(R.id.header_title));
        // getPurchases with API version 3 and type inapp returns an empty item list once the
        // product is consumed.
        assertTrue(store().getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // Consuming also deletes the trial file, which resets the free arms.
        assertFalse(trial.exists());
    }
}
