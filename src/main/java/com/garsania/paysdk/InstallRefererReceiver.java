/*
 * Hands each received broadcast to the s2sReferrerReceiver singleton. The first broadcast
 * initialises it with the context and intent and calls execute. Later broadcasts only pass the
 * "referrer" extra through setReferrer. Any exception is logged and swallowed.
 */
package com.garsania.paysdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsania.paysdk.utils.LogUtils;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logError("", "receive google adv intent");

        try {
            s2sReferrerReceiver referrerReceiver = s2sReferrerReceiver.getInstance();
            if (!referrerReceiver.isInit()) {
                referrerReceiver.init(context, intent);
                referrerReceiver.execute();
            } else {
                referrerReceiver.setReferrer(intent.getStringExtra("referrer"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("", "Receive failed");
        }
    }


}
