package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player view: the engine is not rebuilt here. It is a plain FrameLayout
 * that records the activity it runs in, and logs each message sent to Unity under the tag
 * {@link #TAG} as "object/method/text", so that runs and tests can read what Unity would receive.
 */
public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, object + "/" + method + "/" + text);
    }
}
