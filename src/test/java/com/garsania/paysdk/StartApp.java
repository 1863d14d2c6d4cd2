package com.garsania.paysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part of a launch, with Robolectric playing Android. Run it with
 * {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // This builds the activity without the static resets in TestSupport.launch, which is fine
        // for a single test run on its own.
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("UnityMainActivity started: " + activity.getPackageName());

        // Unity calls this once it is ready.
        activity.CloseSplashLogo();
        // Waits at most 200 × 10 ms = 2 s, idling the main looper so posted work runs, and stops
        // early once Unity is ready.
        for (int i = 0; i < 200 && !activity.mIsUnityInitComplete; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Unity ready: " + activity.mIsUnityInitComplete);
        // Every message sent to Unity is logged under UnityPlayer.TAG, so printing the log shows
        // what Unity received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
