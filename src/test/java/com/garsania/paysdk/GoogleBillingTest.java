/*
 * Binds UnityMainActivity to a billing service registered for the Play Store bind intent and
 * checks the billing flow against it. The flow covers goods details, buying through request 1001,
 * failing on an owned item, consuming, and the local store of orders. Billing work is
 * asynchronous, so results are waited for through TestSupport.await and awaitUnity.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    /**
     * The billing service the activity binds to; tests seed purchases into it and read them back.
     */
    private BillingServiceStandIn store;

    /** The host's part: the Play Store answers the billing bind with its service. */
    private UnityMainActivity launchWithPlayStore() {
        store = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric answers a bindService call with this intent by connecting the given
        // component to store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        UnityMainActivity activity = TestSupport.launch().get();
        // Binding completes asynchronously, so the test waits for mService to be set before using
        // billing.
        TestSupport.await(() -> activity.mService != null);
        return activity;
    }

    /**
     * The developerPayload "order-1" is the same order id that the tests pass to startGooglePay.
     */
    private static String purchase(String sku, String token) throws Exception {
        return new JSONObject().put("orderId", "order-" + token).put("productId", sku)
                .put("purchaseToken", token).put("developerPayload", "order-1").toString();
    }

    @Test
    public void goodsDetailListsEachRequestedSkuOrNothingWhenUnbound() throws Exception {
        UnityMainActivity unbound = TestSupport.launch().get();
        unbound.getGoogleGoodsDetail("|", "gold_1|gold_2", "Shop", "OnDetails");
        // Without a bound service, the details callback gets a single empty string.
        assertEquals(Arrays.asList(""), TestSupport.unity("Shop", "OnDetails"));

        UnityMainActivity activity = launchWithPlayStore();
        activity.getGoogleGoodsDetail("|", "gold_1|gold_2", "Shop", "OnDetails");
        TestSupport.await(() -> TestSupport.unity("Shop", "OnDetails").size() == 2);
        // Entry 1 is a JSON array of detail strings, one per requested SKU, in the order
        // requested.
        JSONArray details = new JSONArray(TestSupport.unity("Shop", "OnDetails").get(1));
        assertEquals(2, details.length());
        assertEquals("gold_1", new JSONObject(details.getString(0)).getString("productId"));
        assertEquals("gold_2", new JSONObject(details.getString(1)).getString("productId"));
    }

    @Test
    public void aPaidPurchaseReachesUnityAndIsSavedLocally() throws Exception {
        UnityMainActivity activity = launchWithPlayStore();

        activity.startGooglePay("gold_1", "order-1", "Shop", "OnPaid", "OnPayFail");
        TestSupport.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        // The buy screen is launched through an intent sender with request code 1001, which
        // onActivityResult must match.
        assertEquals(1001, buyScreen.requestCode);

        String purchaseData = purchase("gold_1", "tok-1");
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
        // OnPaid receives a JSON array of the purchase data followed by the signature.
        assertEquals(new JSONArray().put(purchaseData).put("sig-1").toString(), TestSupport.awaitUnity("Shop", "OnPaid"));

        activity.getLocalSavedGoogleOrder("Shop", "OnOrders");
        JSONArray orders = new JSONArray(TestSupport.unity("Shop", "OnOrders").get(0));
        assertEquals(1, orders.length());
        assertEquals(purchaseData, new JSONObject(orders.getString(0)).getString("purchaseData"));
    }

    @Test
    public void buyingAnOwnedSkuFailsWithTheStoresReason() throws Exception {
        UnityMainActivity activity = launchWithPlayStore();
        store.recordPaidPurchase(purchase("gold_1", "tok-1"), "sig-1");

        activity.startGooglePay("gold_1", "order-1", "Shop", "OnPaid", "OnPayFail");

        // The failure message is formatted as the store's response code, a colon, then its reason.
        assertEquals("7:Item Already Owned", TestSupport.awaitUnity("Shop", "OnPayFail"));
    }

    @Test
    public void aConsumedPurchaseIsNoLongerListed() throws Exception {
        UnityMainActivity activity = launchWithPlayStore();
        String purchaseData = purchase("gold_1", "tok-1");
        store.recordPaidPurchase(purchaseData, "sig-1");

        activity.checkGooglePurchasedItems("Shop", "OnOwned");
        JSONArray owned = new JSONArray(TestSupport.awaitUnity("Shop", "OnOwned"));
        assertEquals(new JSONArray().put(purchaseData).put("sig-1").toString(), owned.getString(0));

        activity.consumeGooglePurchasedItem(purchaseData);
        // getPurchases with version 3 and type "inapp" is polled until the consume has removed the
        // item.
        TestSupport.await(() -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        activity.checkGooglePurchasedItems("Shop", "OnOwned");
        TestSupport.await(() -> TestSupport.unity("Shop", "OnOwned").size() == 2);
        // After consuming, the owned list is the empty array "[]".
        assertEquals("[]", TestSupport.unity("Shop", "OnOwned").get(1));
    }

    @Test
    public void localOrderStoreKeepsEachOrderOnceAndDropsItOnChange() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        String order = new JSONObject().put("purchaseData", purchase("gold_1", "tok-1")).put("dataSignature", "sig-1").toString();

        activity.SaveLocalGoogleOrder(order);
        activity.SaveLocalGoogleOrder(order);
        // This order has no dataSignature, and the count below is 1, so it was not kept; the
        // second save of the same order added nothing either.
        activity.SaveLocalGoogleOrder("{\"purchaseData\":\"x\"}");
        activity.getLocalSavedGoogleOrder("Shop", "OnOrders");
        assertEquals(1, new JSONArray(TestSupport.unity("Shop", "OnOrders").get(0)).length());

        // Input that is not JSON leaves the store unchanged.
        activity.changeLocalGoogleOrder("not json");
        activity.getLocalSavedGoogleOrder("Shop", "OnOrders");
        assertEquals(1, new JSONArray(TestSupport.unity("Shop", "OnOrders").get(1)).length());

        activity.changeLocalGoogleOrder(order);
        activity.getLocalSavedGoogleOrder("Shop", "OnOrders");
        // Changing an order that matches the stored one drops it, and an empty store is reported
        // as "" rather than "[]".
        assertEquals("", TestSupport.unity("Shop", "OnOrders").get(2));
    }
}
