/*
 * Holds only purchases recorded by recordPaidPurchase, one per product id, in memory; unlike the
 * Play Store, it never charges for or records a purchase itself.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, which is not rebuilt here. It sells nothing:
 * it owns no purchase until a test's own call to recordPaidPurchase records one, and its buy
 * intent opens the store's purchase screen, whose result is the host's part.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    /** sku -> {purchaseData, signature} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    public synchronized void recordPaidPurchase(String purchaseData, String signature) throws JSONException {
        mOwned.put(new JSONObject(purchaseData).getString("productId"), new String[]{purchaseData, signature});
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Each detail carries only productId and type, without the price and title that
                // the Play Store adds.
                details.add(new JSONObject().put("productId", sku).put("type", type).toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle reply = response(0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (mOwned.containsKey(sku)) {
            return response(7);
        }
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle reply = response(0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Returns every owned item at once and ignores type and continuationToken, which the Play
        // Store uses to filter and page results.
        for (Map.Entry<String, String[]> purchase : mOwned.entrySet()) {
            items.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle reply = response(0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        try {
            for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext(); ) {
                if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return 0;
                }
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
