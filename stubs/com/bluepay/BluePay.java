package com.bluepay;

import android.app.Activity;

/**
 * Stand-in for the BluePay payment service, which is not rebuilt here and which no package
 * serves. Written from UnityMainActivity's calls alone: it answers every payment unpaid (failed)
 * unless a test's own call to setPaid says otherwise, or when init has not been called.
 */
public final class BluePay {
    public interface Callback {
        void onSuccess(String payInfo);

        void onFailed(String payInfo);
    }

    private static Activity sActivity;
    private static boolean sPaid;

    private BluePay() {
    }

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void pay(String payInfo, Callback callback) {
        if (sActivity != null && sPaid) {
            callback.onSuccess(payInfo);
        } else {
            callback.onFailed(payInfo);
        }
    }
}
