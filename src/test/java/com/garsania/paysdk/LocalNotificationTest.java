/*
 * Schedules a local notification through StartLocalNotication and fires its alarm, checking the
 * alarm time and the notification that is posted. It also sends the notification broadcast
 * directly with the process marked foreground and then cached, and checks that only the cached
 * case posts a notification. The notification id comes from the code index passed in.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.garsania.paysdk.utils.NotificationReceiver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void theAlarmPostsTheNotificationWhenTheAppIsNotOnTop() {
        UnityMainActivity activity = TestSupport.launch().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // A delay that is not a number schedules no alarm.
        activity.StartLocalNotication("app://x", "Come back", "sixty", "7");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long now = System.currentTimeMillis();
        activity.StartLocalNotication("app://x", "Come back", "60", "7");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // "60" is read as seconds, so the RTC alarm is due at now + 60,000 ms, within a 5 s
        // margin.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60_000)) < 5_000);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The last argument, "7", becomes the notification id, and the title is the app name.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals(activity.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The app's task stays listed in recents while another app is in front, and is only then not on top. */
    @Test
    public void theNotificationIsShownFromRecentsButNotInFront() {
        UnityMainActivity activity = TestSupport.launch().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // Lists a task whose top activity is this activity.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each importance value doubles as the codeIndex, so each case posts under its own id.
        for (int importance : new int[]{RunningAppProcessInfo.IMPORTANCE_FOREGROUND, RunningAppProcessInfo.IMPORTANCE_CACHED}) {
            process.importance = importance;
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
            activity.sendBroadcast(new Intent(activity, NotificationReceiver.class).putExtra("content", "Hi").putExtra("codeIndex", importance));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the process at foreground importance, nothing is posted under that id.
        assertNull(shadowOf(notifications).getNotification(RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        // With the process cached, the content is posted.
        assertEquals("Hi", shadowOf(notifications).getNotification(RunningAppProcessInfo.IMPORTANCE_CACHED).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
