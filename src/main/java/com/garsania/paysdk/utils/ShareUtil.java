/*
 * Shares a screenshot file as an image with one chosen installed app. The image file is decoded,
 * recompressed into a second JPEG in the same folder, and decoded again. That copy is inserted
 * into the MediaStore image collection, and the returned content URI goes into an ACTION_SEND
 * intent. The target app is found by matching a keyword against apps that accept plain-text sends.
 */
package com.garsania.paysdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.List;

public class ShareUtil {
	/**
	 * Names are lowercased before matching, so only a lowercase KEYWORD can match. It returns the
	 * package of the first matching activity in query order, or null if none matches.
	 */
	public static String getFullPackageName(Activity activity, String KEYWORD) {
		Intent targetShareIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		targetShareIntent.setType("text/plain");
		List<ResolveInfo> resInfos = activity.getPackageManager()
				.queryIntentActivities(targetShareIntent, 0);
		if (!resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {
				if (resInfo.activityInfo.packageName.toLowerCase().contains(
						KEYWORD)
						|| resInfo.activityInfo.name.toLowerCase().contains(
								KEYWORD)) {
					return resInfo.activityInfo.packageName;
				}
			}
		}
		return null;
	}

	/**
	 * packageName is passed on to shareImageForeign, which uses it as the search keyword, not as
	 * an exact package.
	 */
	public static void ShareImageToApplication(Activity activity,
			String packageName, String screenShotDir, String screenShotName) {

		if (screenShotDir.isEmpty() || screenShotName.isEmpty()) {
			LogUtils.logError("ShareUtil",
					"ShareFaceBookImage get imagePath failed, path is empth");
			return;
		}

		// The path is built by plain concatenation, so screenShotDir must end with a path
		// separator.
		if (CropImageUtil.isFileExist(screenShotDir + screenShotName) == false) {
			LogUtils.logError("ShareUtil", "File Is Not Exist");
			return;
		}
		Uri uri = null;
		Bitmap bitmap = null;
		Bitmap new_bitmap = null;
		try {
			// get and compress the screen shot image
			bitmap = BitmapFactory
					.decodeFile(screenShotDir + screenShotName);
			if (bitmap != null) {
				// Writes screenShot_cpmpress.jpg into the same folder, passing quality 80. A
				// failed write ends the share without a callback.
				boolean ret = CropImageUtil.compress(bitmap, screenShotDir,
						"screenShot_cpmpress.jpg", 80);
				if (!ret) {
					LogUtils.logError("ShareUtil",
							"CropImageUtil.compress failed");
					return;
				}
				new_bitmap = BitmapFactory.decodeFile(screenShotDir
						+ "screenShot_cpmpress.jpg");
				if (new_bitmap != null) {
					// insertImage returns a content URI string, or null if the insert fails. Null
					// ends the share with only a log line.
					String uri_str = MediaStore.Images.Media.insertImage(
							activity.getContentResolver(), new_bitmap, null,
							null);
					uri = uri_str == null ? null : Uri.parse(uri_str);
					if (uri != null) {
						shareImageForeign(activity, packageName, uri);
						return;
					} else {
						LogUtils.logError("ShareUtil", "uri == null");
					}
				} else {
					LogUtils.logError("ShareUtil", "new_bitmap == null");
				}
			} else {
				LogUtils.logError("ShareUtil", "bitmap == null");
			}
		} catch (Exception ex) {
			LogUtils.logError("ShareUtil", "handle error");
			ex.printStackTrace();
		} finally {
			// Both bitmaps are recycled on every path, including after a successful share, because
			// the MediaStore insert has already stored its own copy.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (new_bitmap != null && !new_bitmap.isRecycled()) {
				new_bitmap.recycle();
			}
		}
	}

	/**
	 * If no app matches, it only logs. Otherwise a chooser titled with the activity title is
	 * started for the matched package, and a missing activity shows a toast.
	 */
	public static void shareImageForeign(final Activity activity,
			String APP_KEYWORD, Uri uri) {
		String packageName = getFullPackageName(activity, APP_KEYWORD);
		if (packageName == null) {
			LogUtils.logError("", "the phone don't install this app");
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "shareImage");
			intent.setPackage(packageName);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			try {
				activity.startActivity(Intent.createChooser(intent,
						activity.getTitle()));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(activity,
						"To be share,please install this software: "
								+ APP_KEYWORD, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
