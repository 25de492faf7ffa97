/*
 * Runs a background Android service that binds to Google Play's in-app billing service (API v3)
 * and keeps the billing model in step with it. Once the binding is up, it checks whether the
 * single pro product is owned and records billing and subscription support. Three broadcast
 * receivers registered in onCreate then request a purchase, recheck ownership after a purchase,
 * and consume the product. Results reach the rest of the app only through the model and two
 * broadcasts: billingModelUpdated, and showCheckout carrying the buy bundle.
 */
package com.almenia.android.nanny.services.billing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.services.messaging.TrialService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

	/**
	 * The version passed to every billing call; the support checks in onServiceConnected pass the
	 * same value as a literal 3.
	 */
	public static final int BILLING_API_VERSION = 3;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;						// Success							0
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;			// User pressed back or canceled a dialog	1
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;	// Billing API version is not supported		3
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;		// Requested product is not available for purchase	4
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;		// Invalid arguments provided to the API		5
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;					// Fatal error during the API action		6
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;		// Failure to purchase since item is already owned	7
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;			// Failure to consume since item is not owned		8

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The only product id that this service queries, buys, detects or consumes.
     */
    public static final String NANNYPHONE_PRO_V_1 = "nannyphone_pro_v1";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String PRODUCT_ID = "productId";
    public static final String PRICE = "price";

    /**
     * The boolean extra read from the purchaseDone broadcast; senders must use this constant's
     * exact string.
     */
    public static final String SUCCESS_EXTRA = "SUCESS_EXTRA";

    /**
     * The remote billing interface. It is null until onServiceConnected sets it, and null again
     * after onServiceDisconnected.
     */
    IInAppBillingService billingService;

    /**
     * Kept so that onDestroy can unregister the same instances registered in onCreate: 1 handles
     * purchase done, 2 purchase requested, 3 consume.
     */
    BroadcastReceiver serviceStateReceiver1;
    BroadcastReceiver serviceStateReceiver2;
    BroadcastReceiver serviceStateReceiver3;

    /**
     * Connected to the application context in onCreate and disconnected in onDestroy, so model
     * writes happen between those two calls.
     */
    BillingModel model;

    ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Ln.d("Billing service disconnected");
            // Clearing the reference makes the purchaseDone receiver skip its pro check while
            // unbound. The model goes back to INIT with no subscriptions.
            billingService = null;
            model.setSubscriptionsSupported(false);
            model.setBillingState(BillingServiceState.INIT);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Ln.d("Billing service connected");
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Ownership is checked before billing support is probed, so the pro flag is refreshed
            // even when the v3 check fails afterwards.
            checkForPro();

            String packageName = getPackageName();
            try {
                Ln.d("Checking for in-app billing 3 support.");

                // check for in-app billing v3 support
                int response = billingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                // Any non-zero code, such as 3 (billing unavailable), records V3_NOT_SUPPORTED and
                // skips the subscription check.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    model.setSubscriptionsSupported(false);
                    model.setBillingState(BillingServiceState.V3_NOT_SUPPORTED);
                } else {
                    Ln.d("In-app billing version 3 supported for " + packageName);

                    // Subscriptions are probed only after in-app v3 is confirmed; either way, the
                    // state then becomes READY.
                    response = billingService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        Ln.d("Subscriptions AVAILABLE.");
                        model.setSubscriptionsSupported(true);
                    } else {
                        Ln.d("Subscriptions NOT AVAILABLE. Response: " + response);
                        model.setSubscriptionsSupported(false);
                    }
                    model.setBillingState(BillingServiceState.READY);
                }
            } catch (RemoteException e) {
                // On a remote failure the billing state is not updated, so it keeps whatever value
                // it had before.
                Ln.d("remote exception while setting up billing service");
                e.printStackTrace();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("BillingService startCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again, including the bind and the receiver registration.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.d("BillingService unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Ln.d("BillingService rebinding");
        super.onRebind(intent);
    }

    public BillingService() {
        super();
        // The model exists from construction on, so the connection callbacks and receivers never
        // see a null model.
        this.model = new BillingModel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("BillingService creating");
        model.connect(getApplicationContext());

        // The bind intent names an explicit package, and queryIntentServices first confirms that
        // the Play billing service is installed.
        Intent serviceIntent =
                new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentServices(serviceIntent, 0);
        // Without a matching service nothing is bound, billingService stays null, and the model is
        // never updated by the connection callbacks.
        if (infos == null || infos.isEmpty()) {
            // no service available to handle that Intent
        } else {
            bindService(serviceIntent, billingServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered whether or not the bind was attempted.
        registerForPurchaseRequested();
        registerForConsumeProducts();
        registerForPurchaseDone();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ln.d("BillingService destroying");
        Ln.d("unregisterReceiver1 in billing service");
        unregisterReceiver(serviceStateReceiver1);
        Ln.d("unregisterReceiver2 in billing service");
        unregisterReceiver(serviceStateReceiver2);
        Ln.d("unregisterReceiver3 in billing service");
        unregisterReceiver(serviceStateReceiver3);
        model.disconnect();
        if (billingServiceConnection != null) {
            unbindService(billingServiceConnection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so no client can bind; other components reach this service only through
        // the three broadcasts.
        return null;
    }

    private void registerForPurchaseDone() {
        IntentFilter filter = new IntentFilter("com.almenia.purchaseDone");
        this.serviceStateReceiver1 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.i("received purchase done event: ");
                boolean success = intent.getBooleanExtra(SUCCESS_EXTRA, false);
                // Needs both a true success extra, which defaults to false when absent, and a
                // bound billing service before it rechecks ownership.
                if (success && billingService != null) {
                    // confirm the purchase with the billing service before enabling pro mode
                    checkForPro();
                }
            }
        };
        Ln.d("registerReceiver1 in billing service");
        registerReceiver(this.serviceStateReceiver1, filter);

    }

    private void registerForPurchaseRequested() {
        IntentFilter filter = new IntentFilter("com.almenia.purchaseRequested");
        this.serviceStateReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on every purchaseRequested broadcast, with no check of the intent's
                // contents.
                performPurchase();
            }
        };
        Ln.d("registerReceiver2 in billing service");
        registerReceiver(this.serviceStateReceiver2, filter);

    }

    private void registerForConsumeProducts() {
        IntentFilter filter = new IntentFilter("com.almenia.consumProducts");
        this.serviceStateReceiver3 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumeProducts();
            }
        };
        Ln.d("registerReceiver3 in billing service");
        registerReceiver(this.serviceStateReceiver3, filter);

    }

    /**
     * Resets the trial, then consumes each owned pro purchase using the purchaseToken from its
     * JSON purchase data. Pro mode is cleared after each consume that succeeds.
     */
    private void consumeProducts() {
        try {
            Ln.d("consumeProducts");
            TrialService trialService = new TrialService();
            trialService.resetTrial();
            // A null continuation token asks for the first page of owned purchases only.
            Bundle ownedItems = this.billingService.getPurchases(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The item list and the data list are parallel: entry i of one describes the same
                // purchase as entry i of the other.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    if (ownedSkus.get(i).equals(NANNYPHONE_PRO_V_1)) {
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject o = new JSONObject(purchaseData);
                        String token = o.getString("purchaseToken");
                        int consume_response = this.billingService.consumePurchase(BILLING_API_VERSION, getPackageName(), token);
                        // A non-OK code such as 8 (item not owned) is only logged, and the pro
                        // flag is left as it is.
                        if (consume_response == BILLING_RESPONSE_RESULT_OK) {
                            Ln.d("consume succeeded !");
                            unSetPro();
                            broadcastBillingModelUpdated();
                        } else {
                            Ln.d("consume failed. response: " + consume_response);
                        }
                    }
                }
            }

        } catch (RemoteException e) {
            Ln.e(e, "consume products failed");
        } catch (JSONException e) {
            Ln.e(e, "consume products failed");
        }
    }

    /**
     * Builds the ITEM_ID_LIST bundle that getSkuDetails expects, holding just the pro product id.
     */
    private Bundle getQuerySkus() {
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(NANNYPHONE_PRO_V_1);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    /**
     * Looks up the pro product's details only to log them, then requests a buy intent whatever the
     * lookup found and broadcasts it as showCheckout.
     */
    private void performPurchase() {
        Ln.i("received purchase requested event: ");
        try {
            Bundle skuDetails = this.billingService.getSkuDetails(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP, getQuerySkus());

            String foundSku = null;
            String foundPrice = null;
            int response = skuDetails.getInt(RESPONSE_CODE);
            Ln.i("response: " + response);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);
                Ln.i("responseList.size: " + responseList.size());

                // If the pro id appears more than once, the last entry's price is kept; if it
                // never appears, both values stay null and are logged as null.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);

                    String sku = object.getString(PRODUCT_ID);
                    String price = object.getString(PRICE);
                    if (sku.equals(NANNYPHONE_PRO_V_1)) {
                        foundSku = sku;
                        foundPrice = price;
                    }
                }

            }
            Ln.d("found sku " + foundSku + " with price " + foundPrice);
            // A new random UUID is sent as the developer payload on each request, so no two
            // requests carry the same payload.
            Bundle buyIntentBundle =
                    this.billingService.getBuyIntent(BILLING_API_VERSION, getPackageName(),
                            NANNYPHONE_PRO_V_1, ITEM_TYPE_INAPP, UUID.randomUUID().toString());

            broadcastShowCheckout(buyIntentBundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets pro mode when any owned in-app item matches the pro id and clears it otherwise; a
     * non-OK response leaves the flag unchanged. For example, owned items [a, nannyphone_pro_v1]
     * set found at index 1, and setPro runs.
     */
    private void checkForPro() {
        try {
            Bundle ownedItems = this.billingService.getPurchases(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                boolean found = false;
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    if (ownedSkus.get(i).equals(NANNYPHONE_PRO_V_1))
                        found = true;
                }
                if (found) {
                    Ln.d("set pro mode because product found: " + NANNYPHONE_PRO_V_1);
                    setPro();
                } else {
                    Ln.d("unset pro mode because " + NANNYPHONE_PRO_V_1 + " not found");
                    unSetPro();
                }
            }
        } catch (RemoteException e) {
            Ln.e(e, "check for pro failed");
        }

    }

    /**
     * Both setters save the flag before they broadcast, so listeners that reread the model see the
     * new value.
     */
    private void setPro() {
        model.setProModus(true);
        broadcastBillingModelUpdated();
    }

    private void unSetPro() {
        model.setProModus(false);
        broadcastBillingModelUpdated();
    }

    private void broadcastShowCheckout(Bundle buyIntentBundle) {
        Ln.d("broadcastShowCheckout: ");
        // The buy bundle goes out as the buyIntent extra; it holds the response code and, on
        // success, the pending intent that starts checkout.
        Intent i = new Intent("com.almenia.showCheckout");
        i.putExtra("buyIntent", buyIntentBundle);
        sendBroadcast(i);
    }

    private void broadcastBillingModelUpdated() {
        Ln.d("billingModelUpdated: ");
        // Carries no extras; receivers must read the billing model to get the new values.
        Intent i = new Intent("com.almenia.billingModelUpdated");
        sendBroadcast(i);
    }
}
