// Play Store stand-in: the in-app billing service, answering unpaid; a product is owned only after a test's markOwned call.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends Service {
    public static final String PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final Set<String> owned = new LinkedHashSet<String>();

    public static void markOwned(String sku) {
        owned.add(sku);
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    // Every product ID asked for gets an entry with the same fixed price, unlike
                    // the Play Store, which gives each product its own price.
                    details.add(json("productId", sku, "price", "EUR 1.99"));
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", owned.contains(sku) ? 7 : 0);
                if (!owned.contains(sku)) {
                    b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreStandIn.this, 0, new Intent(PURCHASE).putExtra("sku", sku), 0));
                }
                return b;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
                for (String sku : owned) {
                    skus.add(sku);
                    data.add(json("productId", sku, "purchaseToken", "token-" + sku));
                    // Each purchase gets an empty signature, unlike the Play Store, which signs
                    // the purchase data.
                    signatures.add("");
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return owned.remove(purchaseToken.substring("token-".length())) ? 0 : 8;
            }
        };
    }
}
