/*
 * Registers two content observers, one on the internal image table and one on the external image
 * table, after setListener and startListen. Each observer's onChange runs on the main looper and
 * reads only the newest row of its own table, ordered by DATE_TAKEN. A row is passed to the
 * listener only when three things hold: it was taken at or after mStartListenTime, its path holds
 * a keyword, and its path differs from mLastShotPath. Those two fields are the state the observers
 * share. stopListen unregisters whichever observers are still held.
 */
package com.garsania.paysdk.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the media store's image tables and reports, once, each new image whose path names a
 * screenshot and that was taken after startListen.
 */
public class ScreenShotListenManager {
    /**
     * Only these two columns are read, and only from the first row of the descending query.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN
    };
    /**
     * Each keyword is matched as a substring of the lowercased path, so
     * "/Pictures/Screenshots/Screenshot_1.png" matches through "screenshot".
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private final Context mContext;
    /**
     * The observers are built on this handler, so handleMediaContentChange and onShot run on the
     * main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private OnScreenShotListener mListener;
    private long mStartListenTime;
    /**
     * Only repeats of the most recent path are dropped: after paths A, B, A, the second A is
     * reported again.
     */
    private String mLastShotPath;
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;

    private ScreenShotListenManager(Context context) {
        mContext = context;
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    public void startListen() {
        // The time is taken before the observers are registered, so images dated earlier than this
        // call never pass the dateTaken check.
        mStartListenTime = System.currentTimeMillis();
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // With notifyForDescendants set to true, changes to single item URIs under each table also
        // trigger onChange.
        mContext.getContentResolver().registerContentObserver(mInternalObserver.mContentUri, true, mInternalObserver);
        mContext.getContentResolver().registerContentObserver(mExternalObserver.mContentUri, true, mExternalObserver);
    }

    public void stopListen() {
        // The null checks make it harmless to call stopListen before startListen or to call it
        // twice.
        if (mInternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            mExternalObserver = null;
        }
    }

    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
            // A null cursor or an empty table ends the check without a callback.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
            if (dateTaken >= mStartListenTime && isScreenShotPath(path) && !path.equals(mLastShotPath)) {
                mLastShotPath = path;
                if (mListener != null) {
                    mListener.onShot(path);
                }
            }
        } catch (Exception e) {
            // Any exception from the query or the column reads is logged and not rethrown, so the
            // observer keeps running.
            LogUtils.logError("ScreenShotListenManager", "handleMediaContentChange: " + e);
        } finally {
            // The cursor is closed on every path, including the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenShotPath(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaContentObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri) {
            super(mUiHandler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The table URI fixed at construction is queried, not the item that changed.
            handleMediaContentChange(mContentUri);
        }
    }
}
