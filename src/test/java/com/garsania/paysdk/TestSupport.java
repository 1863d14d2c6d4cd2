package com.garsania.paysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.garsania.paysdk.utils.FormatUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, and reads what the stand-in Unity receives. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Each launch is a new process: FormatUtils keeps the first activity it is given, and
     * FileProvider the folders of the first test that asks it.
     */
    static ActivityController<UnityMainActivity> launch() {
        try {
            // Reflection fails loudly with an AssertionError if either static field is renamed.
            Field inited = FormatUtils.class.getDeclaredField("sInited");
            inited.setAccessible(true);
            inited.setBoolean(null, false);
            // FileProvider keeps one path table per authority for the whole JVM; clearing it makes
            // the roots come from this test's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        return Robolectric.buildActivity(UnityMainActivity.class).setup();
    }

    /** Texts that Unity's object/method has received so far, oldest first. */
    static List<String> unity(String object, String method) {
        List<String> texts = new ArrayList<>();
        // Messages are logged as object/method/text. The trailing slash keeps "OnReq" from also
        // matching a method such as "OnReqX".
        String prefix = object + "/" + method + "/";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Only INFO entries are messages to Unity; other log levels are ignored.
            if (item.type == Log.INFO && item.msg.startsWith(prefix)) {
                texts.add(item.msg.substring(prefix.length()));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        // The 10 s limit is wall clock. Idling on each pass lets results posted from other threads
        // reach the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first text that Unity's object/method receives, waiting for it. */
    static String awaitUnity(String object, String method) {
        await(() -> !unity(object, method).isEmpty());
        // The text is read again because the one seen in the wait is not kept.
        return unity(object, method).get(0);
    }

    /** Plays the phone: an installed app that answers the intent. */
    static void installed(UnityMainActivity activity, Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        // Only an intent equal to this one resolves to the fake app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
