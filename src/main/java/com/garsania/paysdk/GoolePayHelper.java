/*
 * Wraps the in-app billing service held by the activity (m_activity.mService) to start purchases,
 * query product details, list and consume owned items, and open the store page. The billing calls
 * run on new background threads and report back through m_activity.UnityHandleCallEvent with a
 * target and method name, usually passing an empty string on failure. A purchase starts in
 * StartGooglePay and finishes when OnGoogleResult gets the activity result. OnGoogleResult saves
 * the purchase/signature pair locally and then reports it through googleBuySuccess. Saved orders
 * are one JSON array of object strings kept under one FormatUtils key, and SaveGoogleOrder and
 * RemoveGoogleOrder read the whole list, change it in memory and write it all back.
 */
package com.garsania.paysdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garsania.paysdk.utils.FormatUtils;
import com.garsania.paysdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no billing state of its own; the service connection, package name, toast and callback
 * helpers all come from the activity passed to the constructor.
 */
public class GoolePayHelper {

    /**
     * The stored value is either an empty string or a JSON array whose elements are strings, each
     * a serialized object with purchaseData and dataSignature fields.
     */
    private static final String USERDEFAULT_GOOGLE_PAY_ORDER_INFO = "USERDEFAULT_GOOGLE_PAY_ORDER_INFO";

    private String mTag = "GoolePayHelper";

    /**
     * Static, so each constructor call replaces it for every instance of this class.
     */
    private static UnityMainActivity m_activity;

    public GoolePayHelper(@NonNull UnityMainActivity m_activity) {
        this.m_activity = m_activity;
    }


    /**
     * Returns 0 when the market URL was started because Play services report SUCCESS, 1 when the
     * web URL was started instead, and -1 when nothing can show the web URL or any exception is
     * thrown. Null or empty arguments default to this app's own store listing.
     */
    public int OpenGooglePayStore(String marketUrl, String webPageUrl) {
        try {
            if (marketUrl == null || marketUrl.isEmpty()) {
                marketUrl = "market://details?id=" + m_activity.getPackageName();
            }
            if (webPageUrl == null || webPageUrl.isEmpty()) {
                webPageUrl = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(marketUrl));

            int g = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_activity.getApplicationContext());
            LogUtils.logInfo("appActivity", " " + g);
            if (g == ConnectionResult.SUCCESS) {
                // No resolveActivity check on this path, so if nothing handles the market URI,
                // startActivity throws and the catch below returns -1.
                m_activity.startActivity(intent);
                return 0;
            }
            // Play services unavailable: fall back to the web store page
            intent.setData(Uri.parse(webPageUrl));
            // Confirms some installed app can open the https URL before starting it, so the -1
            // result is returned instead of an exception.
            if (intent.resolveActivity(m_activity.getPackageManager()) != null) {
                m_activity.startActivity(intent);
                return 1;
            }
            return -1;
        } catch (Exception e) {
            LogUtils.logError("OpenGooglePlay", " Exception : " + e.toString());

            return -1;
        }
    }

    /**
     * Requests a buy intent (API version 3, type "inapp") for goodID and passes orderID as the
     * developer payload. On code 0 the purchase screen is launched with request code 1001, and its
     * result reaches the activity's onActivityResult. On any other code, failedMethod on control
     * receives the getResponseDesc text. Remote and send-intent exceptions are only logged, with
     * no callback.
     */
    public void StartGooglePay(final String goodID, final String orderID, final String control, final String failedMethod) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle buyIntentBundle = m_activity.mService.getBuyIntent(3, m_activity.getPackageName(),
                            goodID, "inapp", orderID);

                    // A RESPONSE_CODE that is neither Integer nor Long makes
                    // getResponseCodeFromBundle throw a RuntimeException, which neither catch
                    // below handles, so this worker thread ends.
                    int response = getResponseCodeFromBundle(buyIntentBundle);
                    if (response == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        if (pendingIntent != null) {
                            m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    1001, new Intent(), 0, 0, 0);
                        } else {
                            LogUtils.logError(mTag, "pendingIntent == null");
                            m_activity.MakeToastText("new Intent failed");
                        }
                    } else {
                        LogUtils.logError(mTag, "RESPONSE_CODE !!!!!= 0");
                        String desc = getResponseDesc(response);
                        m_activity.UnityHandleCallEvent(control, failedMethod, desc);
                    }
                } catch (RemoteException e) {
                    LogUtils.logError(mTag, "startGooglePay try RemoteException");
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    LogUtils.logError(mTag, "startGooglePay try RemoteException");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads RESPONSE_CODE whether the service stored it as Integer or Long, narrowing a Long with
     * a plain cast. A missing code is treated as 0 (OK).
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            LogUtils.logError(mTag, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            LogUtils.logError(mTag, code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    /**
     * Maps a code to its "code:text" line by array index. For example, 7 gives "7:Item Already
     * Owned", 9 gives "9:Unknown", and -5 gives "-5:Unknown".
     */
    private String getResponseDesc(int code) {
        String[] iab_msgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] iabhelper_msgs = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
        if (code <= -1000) {
            // Codes from -1000 downward index the helper table from 0: -1003 gives index 3, so
            // "-1003:Purchase signature verification failed", while -1011 gives index 11, past the
            // end, so "-1011:Unknown IAB Helper Error".
            int index = -1000 - code;
            if (index < 0 || index >= iabhelper_msgs.length) {
                return code + ":Unknown IAB Helper Error";
            }
            return iabhelper_msgs[index];
        } else if (code < 0 || code >= iab_msgs.length) {
            return code + ":Unknown";
        } else {
            return iab_msgs[code];
        }
    }


    /**
     * Returns to gameObjectName.methodName a JSON array of the service's detail strings, or an
     * empty string when there is no service, the remote call fails or the response code is
     * non-zero.
     */
    public void getGoogleGoodsDetail(String separator, final String skuStr, final String gameObjectName, final String methodName) {

        LogUtils.logError("UnityMainActivity", "getGoogleGoodsDetail");
        LogUtils.logError("separator", separator);
        LogUtils.logError("skuStr", skuStr);
        LogUtils.logError("gameObjectName", gameObjectName);
        LogUtils.logError("methodName", methodName);

        if (m_activity.mService == null) {
            LogUtils.logError("UnityMainActivity", "m_activity.mService == null");
            m_activity.UnityHandleCallEvent(gameObjectName, methodName, "");
            return;
        }

        final ArrayList<String> m_skus = new ArrayList<String>();
        // The separator is taken literally, so with "." the string "a.b" gives ["a","b"]. As a raw
        // regex, "." would match every character and leave an empty array. String.split also drops
        // trailing empty pieces, so "a.b." still gives two ids.
        String[] array = skuStr.split(Pattern.quote(separator));
        for (String sku : array) {
            m_skus.add(sku);
        }
        final Bundle querysku = new Bundle();
        querysku.putStringArrayList("ITEM_ID_LIST", m_skus);

        LogUtils.logError("UnityMainActivity", "new Bundle");

        new Thread(new Runnable() {
            public void run() {
                // It is assigned once in the try, and the catch returns, so it is effectively
                // final and can be captured by the UI-thread Runnable below.
                Bundle skuDetails;
                try {
                    skuDetails = m_activity.mService.getSkuDetails(3, m_activity.getPackageName(), "inapp", querysku);
                    LogUtils.logError("UnityMainActivity", "inapp");
                } catch (RemoteException e) {
                    LogUtils.logError("inapp", "inapp fail");
                    // This failure callback runs on the worker thread, while the success and
                    // non-zero paths below are posted to the UI thread.
                    m_activity.UnityHandleCallEvent(gameObjectName, methodName, "");
                    return;
                }

                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logError("skuDetails code", Integer.toString(skuDetails.getInt("RESPONSE_CODE")));
                        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            // Each detail is kept as a string element, so the receiver gets an
                            // array of JSON strings that each need a second parse.
                            JSONArray jsonArray = new JSONArray(responseList);

                            m_activity.UnityHandleCallEvent(gameObjectName, methodName, jsonArray.toString());
                        } else {
                            LogUtils.logError("UnityMainActivity", "RESPONSE_CODE != 0");
                            m_activity.UnityHandleCallEvent(gameObjectName, methodName, "");
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * RESPONSE_CODE defaults to 0 when the extra is absent. The pair is saved and reported only
     * when that code is 0, resultCode is RESULT_OK and purchaseData parses as a JSON object; every
     * other case produces no callback. Saving happens before reporting, so the pair is kept
     * locally even when googleBuySuccess returns early because no callback target is set.
     */
    public void OnGoogleResult(int resultCode, Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (responseCode == 0) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // only proceed if the purchase data is valid JSON
                    new JSONObject(purchaseData);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                SaveGoogleOrder(purchaseData, dataSignature);
                                googleBuySuccess(purchaseData, dataSignature);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports a JSON array whose elements are strings, each a serialized two-element array
     * [purchaseData, signature]. For example, one purchase gives ["[\"{...}\",\"sig\"]"]. An empty
     * string is reported when there is no service, the code is non-zero or the remote call fails.
     */
    public void checkGooglePurchasedItems(final String control, final String method) {
        if (m_activity.mService == null) {
            m_activity.UnityHandleCallEvent(control, method, "");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle ownedItems = m_activity.mService.getPurchases(3, m_activity.getPackageName(), "inapp", null);

                    if (ownedItems.getInt("RESPONSE_CODE") == 0) {

                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        JSONArray list = new JSONArray();
                        // The data, signature and item lists are read as parallel lists, matched
                        // by the same index i.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            ownedSkus.get(i);

                            JSONArray item = new JSONArray();
                            item.put(purchaseData);
                            item.put(signature);
                            // The inner array is added as a string, not as a nested array, so it
                            // matches the shape that the saved-order list uses for its elements.
                            list.put(item.toString());
                        }
                        m_activity.UnityHandleCallEvent(control, method, list.toString());
                    } else {
                        m_activity.UnityHandleCallEvent(control, method, "");
                    }
                } catch (RemoteException e) {
                    LogUtils.logError("GoolePayHelper", "checkGooglePurchasedItems try RemoteException");
                    e.printStackTrace();
                    m_activity.UnityHandleCallEvent(control, method, "");
                }
            }
        }).start();
    }


    /**
     * Consumes the purchase identified by the token inside purchaseData. No callback is made on
     * any path, and when there is no service it returns without doing anything.
     */
    public void consumeGooglePurchasedItem(final String purchaseData) {
        if (m_activity.mService == null) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    String purchaseToken = GetDecodePurchaseDataToken(purchaseData);
                    // An empty token means GetDecodePurchaseDataToken could not parse the data or
                    // found a required key missing, so nothing is sent to the service.
                    if (!purchaseToken.equals("")) {

                        m_activity.mService.consumePurchase(3,
                                m_activity.getPackageName(), purchaseToken);
                    } else {
                        LogUtils.logError("consumePurchase", "purchaseToken = ''");
                    }
                } catch (RemoteException e) {
                    LogUtils.logError("GoolePayHelper", "checkGooglePurchasedItems try RemoteException");
                    e.printStackTrace();
                }

            }
        }).start();
    }


    /**
     * Parses the purchase JSON and returns its purchaseToken. Unparsable JSON or a missing
     * developerPayload, productId or purchaseToken returns "", which consumeGooglePurchasedItem
     * checks for.
     */
    private String GetDecodePurchaseDataToken(String purchaseData) {
        try {
            JSONObject purchaseDataJson = new JSONObject(purchaseData);
            // required fields; a missing one yields an empty token
            purchaseDataJson.getString("developerPayload");
            purchaseDataJson.getString("productId");

            return purchaseDataJson.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Sends [purchaseData, signature] as a JSON array string to the pay callback target that the
     * activity holds in mUnityPayControl and mUnityPayMethod. If either is empty, only an error is
     * logged and the already-saved order stays on disk.
     */
    private void googleBuySuccess(String purchaseData, String signature) {
        String control = m_activity.mUnityPayControl;
        String method = m_activity.mUnityPayMethod;
        if (control.equals("") || method.equals("")) {
            LogUtils.logError(mTag, "googleBuySuccess, but mUnityPayControl = '' or mUnityPayMethod = '");
            return;
        }

        try {
            final JSONArray item = new JSONArray();
            item.put(purchaseData);
            item.put(signature);
            m_activity.UnityHandleCallEvent(control, method, item.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when nothing is stored or the outer array does not parse. Otherwise it returns
     * only the entries that pass ParseJsonObjectData, so malformed entries are skipped rather than
     * failing the whole read.
     */
    private List<JSONObject> GetGoogleOrder() {
        String order_s = FormatUtils.getStringForKey(USERDEFAULT_GOOGLE_PAY_ORDER_INFO, "");
        if(order_s.equals("")){
            LogUtils.logError("GoolePayHelper", "GetGoogleOrder order is ''");
            return null;
        }

        try {
            JSONArray order_array = new JSONArray(order_s);
            List<JSONObject> list = new ArrayList<JSONObject>();
            JSONObject data;
            for (int i = 0; i < order_array.length(); ++i){
                data = ParseJsonObjectData(order_array.getString(i));
                if(data != null){
                    list.add(data);
                }
            }
            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logError("GoolePayHelper", "GetGoogleOrder failed");
            return null;
        }

    }

    /**
     * Returns "" when GetGoogleOrder gives null, but "[]" when it gives an empty list, for example
     * when every stored entry was malformed.
     */
    public String GetGoogleOrderString(){
        List<JSONObject> list = GetGoogleOrder();
        if(list != null){
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < list.size(); ++i){
                if(list.get(i) != null){
                    jsonArray.put(list.get(i).toString());
                }
            }

            return jsonArray.toString();
        }

        return "";
    }

    /**
     * Returns the parsed object, or null so that GetGoogleOrder leaves this entry out.
     */
    private JSONObject ParseJsonObjectData(String jsonData){

        try {
            JSONObject data = new JSONObject(jsonData);
            // entries without both fields are rejected
            data.getString("purchaseData");
            data.getString("dataSignature");

            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Runs on the calling thread and may pass an empty string when nothing is saved.
     */
    public void getLocalSavedGoogleOrder(String control, String method){
        String data = GetGoogleOrderString();
        m_activity.UnityHandleCallEvent(control, method, data);
    }



    /**
     * Adds the pair unless an entry with exactly equal purchaseData and dataSignature strings
     * already exists, then rewrites the whole stored array. Loaded entries have already passed
     * ParseJsonObjectData, so the getString calls below find both keys. Because the rewrite covers
     * only the loaded entries, malformed entries that GetGoogleOrder skipped are dropped from
     * storage.
     */
    public void SaveGoogleOrder(String purchaseData, String dataSignatureStr) {

        List<JSONObject> jsonObjectList = GetGoogleOrder();
        if (jsonObjectList == null) {
            jsonObjectList = new ArrayList<JSONObject>();
        }

        // Set when a stored entry equals the new pair; the pair is then not added again, so saving
        // the same purchase twice keeps one entry.
        boolean is_search = false;

        try {
            String purchaseData_s;
            String dataSignature_s;
            for (int i = 0; i < jsonObjectList.size(); ++i) {
                if (jsonObjectList.get(i) == null) {
                    continue;
                }
                JSONObject data = jsonObjectList.get(i);

                purchaseData_s = data.getString("purchaseData");
                dataSignature_s = data.getString("dataSignature");

                if (purchaseData_s.equals(purchaseData) && dataSignature_s.equals(dataSignatureStr)) {
                    is_search = true;
                    break;
                }
            }
            if (!is_search) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("purchaseData", purchaseData);
                jsonObject.put("dataSignature", dataSignatureStr);
                jsonObjectList.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObjectList.size() > 0) {
            try {
                JSONArray orders = new JSONArray();
                for (int i = 0; i < jsonObjectList.size(); ++i) {
                    if (jsonObjectList.get(i) == null) {
                        continue;
                    }
                    JSONObject data = jsonObjectList.get(i);
                    orders.put(data.toString());
                }

                // The elements are object strings, not objects, which is the shape that
                // GetGoogleOrder reads back with getString(i).
                FormatUtils.setStringForKey(USERDEFAULT_GOOGLE_PAY_ORDER_INFO, orders.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the first entry equal to the given pair and stores the rest through
     * SetAllGoogleOrder. With no saved list or no match, storage is left unchanged.
     */
    public void RemoveGoogleOrder(String purchaseData, String dataSignatureStr) {

        List<JSONObject> jsonObjectList = GetGoogleOrder();
        if (jsonObjectList == null) {
            return;
        }

        try {
            String purchaseData_s;
            String dataSignature_s;
            for (int i = 0; i < jsonObjectList.size(); ++i) {
                if (jsonObjectList.get(i) == null) {
                    continue;
                }
                JSONObject data = jsonObjectList.get(i);
                purchaseData_s = data.getString("purchaseData");
                dataSignature_s = data.getString("dataSignature");

                if (purchaseData_s.equals(purchaseData) && dataSignature_s.equals(dataSignatureStr)) {
                    // The list is changed inside an index loop, so the break right after stops
                    // iteration before the shifted indices are used.
                    jsonObjectList.remove(jsonObjectList.get(i));
                    SetAllGoogleOrder(jsonObjectList);
                    break;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null or empty list is stored as "" rather than "[]". After the last order is removed,
     * GetGoogleOrder therefore returns null and GetGoogleOrderString returns "".
     */
    private void SetAllGoogleOrder(List<JSONObject> jsonObjectList) {
        if (jsonObjectList != null) {
            if (jsonObjectList.size() > 0) {

                try {
                    JSONArray orders = new JSONArray();
                    for (int i = 0; i < jsonObjectList.size(); ++i) {
                        if (jsonObjectList.get(i) == null) {
                            continue;
                        }
                        JSONObject data = jsonObjectList.get(i);
                        orders.put(data.toString());
                    }

                    FormatUtils.setStringForKey(USERDEFAULT_GOOGLE_PAY_ORDER_INFO, orders.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                LogUtils.logError("GoolePayHelper", "SetAllGoogleOrder to empty");
                FormatUtils.setStringForKey(USERDEFAULT_GOOGLE_PAY_ORDER_INFO, "");
            }
        } else {
            LogUtils.logError("GoolePayHelper", "SetAllGoogleOrder to null");
            FormatUtils.setStringForKey(USERDEFAULT_GOOGLE_PAY_ORDER_INFO, "");
        }
    }


}
