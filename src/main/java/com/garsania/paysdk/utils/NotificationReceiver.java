/*
 * When a broadcast arrives while the app is not in front, posts a notification that reopens
 * UnityMainActivity; when the app is in front, does nothing. The broadcast's "content" extra
 * becomes the text, and its "codeIndex" extra, 0 when absent, identifies the notification.
 */
package com.garsania.paysdk.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.garsania.paysdk.R;
import com.garsania.paysdk.UnityMainActivity;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
		int codeIndex = intent.getIntExtra("codeIndex", 0);
		if (isTopActivity(context)) {

		} else {
			showNotification(context, content, codeIndex);
		}

	}

	/**
	 * 显示一个简单的通知
	 * 
	 * @param context
	 * @param msg
	 *            通知栏内容
	 * @param codeIndex
	 *            通知ID
	 */
	public void showNotification(Context context, String msg, int codeIndex) {
	    	// codeIndex is both the PendingIntent request code and the notification id. A later
	    	// broadcast with the same index therefore replaces the earlier notification, and
	    	// FLAG_UPDATE_CURRENT updates its intent instead of adding a new one.
	    	NotificationManager notificationManager = (NotificationManager) context
	    			.getSystemService(Context.NOTIFICATION_SERVICE);
	    	Intent mainintent = new Intent();
	    	mainintent.setClass(context, UnityMainActivity.class);
	    	// 必须设置FLAG_ACTIVITY_NEW_TASK
			mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

	    	PendingIntent pendingIntent = PendingIntent.getActivity(context, codeIndex,
					mainintent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	String title = context.getResources().getString(R.string.app_name);
	    	Notification mNotification = new Notification.Builder(context)
	    	.setWhen(System.currentTimeMillis())
	    	.setContentTitle(title)
	    	.setContentText(msg)
	    	.setContentIntent(pendingIntent)
	    	.setSmallIcon(R.drawable.ic_launcher)
	    	.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
	    	.build();
	    	// Auto-cancel removes the notification once the user taps it.
	    	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	    	notificationManager.notify(codeIndex, mNotification);
	}

	/**
	 * Both tests below must hold: the top task belongs to this package and the process has
	 * foreground importance.
	 */
	protected static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// On current platforms getRunningTasks returns only the caller's own tasks, which stay
		// listed in the background, so the process must also be in the foreground. An empty list
		// counts as not on top.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
			// Fills the passed object with this process's current importance.
			ActivityManager.getMyMemoryState(state);
			return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals(tasksInfo.get(0).topActivity
					.getPackageName());
		}
		return false;
	}

}
