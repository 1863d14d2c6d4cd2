/*
 * Reports an app install to an ad server in up to four numbered steps, run once in the background
 * as a shared AsyncTask. A caller passes init a context and the install intent, then executes the
 * task. doInBackground takes the intent's referrer extra and loops, posting device and app fields
 * with a step number. Other threads steer the loop through setActivate and setUserId, which write
 * volatile fields the loop polls once a second. The loop ends after the post that carries a
 * non-empty user id, or when the task is cancelled.
 */
package com.garsania.paysdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garsania.paysdk.utils.FormatUtils;
import com.garsania.paysdk.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class s2sReferrerReceiver extends AsyncTask<Void,Integer,Integer> {
    private Intent m_intent = null;
    private Context m_context = null;
    /**
     * Set once by init; later init calls keep the first context and intent.
     */
    private Boolean m_isInit = false;
    private static s2sReferrerReceiver mInstance;
    private String m_referrer = "";
    /**
     * Written by setUserId from another thread and read on each pass; a non-empty value makes the
     * next post the last one.
     */
    private volatile String m_userId = "";
    /**
     * Written by setActivate from another thread; step 2 is held until it turns true.
     */
    private volatile Boolean m_isActivate = false;

     s2sReferrerReceiver() {
    }

    public static s2sReferrerReceiver getInstance() {
        if(mInstance == null){
             mInstance = new s2sReferrerReceiver();
        }
        return mInstance;
    }

    /**
     * Ignores nulls and any call after the first successful one. It must succeed before execute,
     * because doInBackground uses m_intent and m_context without checking them.
     */
    public void init(Context context, Intent intent) {
        if(!m_isInit && context != null && intent != null){
            m_intent = intent;
            m_context = context;
            m_isInit = true;
        }
    }

    public Boolean isInit(){
        return m_isInit;
    }

    protected void onPreExecute(){
        LogUtils.logInfo("SendTask","begin");
    }

    @Override
    protected Integer doInBackground(Void... params){
        // checkAndSendDataToServer stores this in m_referrer, replacing any earlier setReferrer
        // value; a setReferrer call made while the loop runs is used by later posts.
        String referrer = m_intent.getStringExtra("referrer");
        checkAndSendDataToServer(referrer);
        return null;
    }

    protected void onPostExecute(Integer result){
        LogUtils.logInfo("SendTask","end");
    }

    protected void onProgressUpdate (Integer... values){
        LogUtils.logInfo("SendTask","onProgressUpdate");
    }

    /**
     * Posts one form per step until a user id is known, and steps only move forward: step 1 is
     * sent at once, step 2 waits for activation, step 3 waits for a valid IMEI string, and step 4
     * waits for a user id. For example, with activation already set and a valid IMEI on the first
     * pass, step 1 is posted and step jumps to 3. Step 3 is posted a second later, and then passes
     * are skipped until setUserId is called.
     */
    private void checkAndSendDataToServer(String referrer){
        try {
            Integer step = 1;
            boolean isDataReady = false;
            boolean isImeiValid = false;
            String aid = null;
            String imei = "";
            // Made once per run, so every step posts the same rdid.
            String rdid = FormatUtils.getUniqueUUID();
            rdid = rdid.replaceAll ("-", "");
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_context.getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the Play services lookup failed, adInfo is null, the NullPointerException is
            // caught, and aid stays null in every post.
            try {
                aid = adInfo.getId();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            this.m_referrer = referrer;
            do {
                if(isCancelled()) {
                    LogUtils.logError("Receiver","isCancel");
                    return;
                }
                // The first pass posts at once. Every later pass, skipped ones included, waits one
                // second first, so each wait is a one-second poll.
                if(step != 1){
                    Thread.sleep(1000);
                }
                isDataReady = !m_userId.equals("");

                if(!isDataReady) {
                    imei = getIMEI();
                    // These are getIMEI results that contain no id. For example, two null slots
                    // and no device id give imei1:null&imei2:null&imei:.
                    if(imei.equals("imei1:null&imei2:null") || imei.equals("") || imei.equals("imei1:null&imei2:null&imei:")){
                        isImeiValid = false;
                    }else{
                        isImeiValid = true;
                    }

                    // In a do-while, continue jumps to the while test, which is still true here,
                    // so the pass neither posts nor advances step.
                    if((step == 2 && !m_isActivate) || (step > 2 && !isImeiValid) || (step > 3)){
                        LogUtils.logError("xx","continue: step=" + step);
                        continue ;
                    }
                }else {
                    // A known user id sends the final step at once, even if earlier steps were
                    // never posted.
                    step = 4;
                }

                String appVersion = null;
                try {
                    PackageManager manager = m_context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
                    appVersion = info.versionName;
                } catch (Exception e) {
                }
                String deviceOs = Build.VERSION.RELEASE;
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("referer", m_referrer));
                list.add(new BasicNameValuePair("aid", aid));
                list.add(new BasicNameValuePair("rdid", rdid));
                list.add(new BasicNameValuePair("imeiInfo", imei));
                list.add(new BasicNameValuePair("app_version", appVersion));
                list.add(new BasicNameValuePair("os_version", deviceOs));
                list.add(new BasicNameValuePair("sdk_version", appVersion));
                list.add(new BasicNameValuePair("step", step.toString()));
                list.add(new BasicNameValuePair("user_id", m_userId));
                list.add(new BasicNameValuePair("model", Build.MODEL));

                LogUtils.logError("xxx", " step : " + step.toString());

                sendDataToServer(list);

                // When activation and a valid IMEI are both present at step 1, step 2 is not
                // posted and the next post is step 3.
                if (step == 1 && (isImeiValid && m_isActivate)) {
                    step += 1;
                }

                step += 1;

            }while (!isDataReady);
        }catch (Exception e){
            // Any other failure, including an InterruptedException from the sleep, ends the task
            // with no further posts.
            e.printStackTrace();
        }
    }

    /**
     * Posts the pairs as a UTF-8 form body to the URL in the system property adserver.url, or to
     * the built-in default. A bad status or an exception is only logged, so the caller advances
     * the step whether or not the server accepted the post.
     */
    private void sendDataToServer(List<NameValuePair> list){
        try {
            String url= System.getProperty("adserver.url", "https://ad.example/threepoker/Application/api.ad.php?m=Googlead&a=ak");
            HttpPost httpRequest=new HttpPost(url);
            HttpEntity entity=new UrlEncodedFormEntity(list, HTTP.UTF_8);
            httpRequest.setEntity(entity);
            HttpClient httpclient=new DefaultHttpClient();
            HttpResponse httpResponse= httpclient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode()==200){
                String strResult= EntityUtils.toString(httpResponse.getEntity());
                LogUtils.logError("InstallRec Success", "请求success!");
            }else{

                LogUtils.logError("InstallRec failed", "请求错误!");
            }
        }catch (ClientProtocolException e){
            LogUtils.logError("InstallRefererReceiver1", String.valueOf(e.getMessage()));
        }catch (IOException e){
            LogUtils.logError("InstallRefererReceiver2", String.valueOf(e.getMessage()));
        }catch (Exception e){
            LogUtils.logError("InstallRefererReceiver3", String.valueOf(e.getMessage()));
        }
    }

    public void setUserId(String id){
        this.m_userId = id;
    }

    public void setActivate(boolean flag){
        this.m_isActivate = flag;
    }

    public void setReferrer(String referrer){
        this.m_referrer = referrer;
    }

    /**
     * Builds imei1:A&imei2:B from FormatUtils.getimei, where string concatenation writes a null
     * slot as null. It then appends &imei: followed by the phone's device id, or, when that id is
     * empty or FormatUtils.check rejects it, the first non-empty slot, or else an empty string. If
     * getDeviceId throws, for example a SecurityException when phone-state permission is missing,
     * the string is returned without the &imei: part.
     */
    private String getIMEI() {
        String imeiInfo = null;
        try {
            String[] arrImei = FormatUtils.getimei();
            imeiInfo = "imei1:"+arrImei[0]+"&imei2:"+arrImei[1];
            TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            boolean useFallback;
            if (!TextUtils.isEmpty(imei))
                useFallback = !FormatUtils.check(imei);
            else
                useFallback = true;
            if(useFallback) {
                imei = arrImei[0];
                if (imei == null || TextUtils.isEmpty(imei)) {
                    if (arrImei[1] != null && !TextUtils.isEmpty(arrImei[1])) {
                        imei = arrImei[1];
                    } else {
                        imei = "";
                        LogUtils.logInfo("", " imei null ");
                    }
                }

            }
            imeiInfo += "&imei:"+imei;
        } catch (SecurityException se) {
            LogUtils.logError("getIMEI", " Exception : " + se.toString());
        } catch (Exception e) {
            LogUtils.logError("getIMEI", " Exception : " + e.toString());
        }
        return imeiInfo;
    }
}
