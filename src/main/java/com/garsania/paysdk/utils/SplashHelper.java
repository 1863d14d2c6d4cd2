/*
 * Shows the "splash" drawable over the Unity player and then fades it out. LogoViewInit must run
 * first, on a thread with a Looper, because it creates both the view and the Handler that later
 * applies alpha changes. onCloseLogoActivity starts a background thread that lowers the alpha
 * every 30 ms and posts a message after each step. The handler then applies the new alpha on its
 * own thread and removes the view once the fade has ended.
 */
package com.garsania.paysdk.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.garsania.paysdk.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

public class SplashHelper {

    private UnityMainActivity m_activity = null;
    private UnityPlayer mUnityPlayer = null;
    private Handler mHandler = null;

    private ImageView mLogoView = null;
    private boolean isRunning = true;
    /**
     * Image alpha in the 0–255 range, shared between the fade thread (writer) and the handler
     * (reader).
     */
    private int logo_alpha = 0xFF;

    public SplashHelper(@NonNull UnityMainActivity activity, UnityPlayer mUnityPlayer) {
        m_activity = activity;
        this.mUnityPlayer = mUnityPlayer;
    }

    /**
     * Looks up "splash" by name in the current activity's package; the Handler is bound to the
     * calling thread's Looper.
     */
    public void LogoViewInit() {
        int logoID = UnityPlayer.currentActivity.getResources().getIdentifier("splash", "drawable", UnityPlayer.currentActivity.getPackageName());
        mLogoView = new ImageView(UnityPlayer.currentActivity);
        mLogoView.setImageResource(logoID);
        mLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mUnityPlayer.addView(mLogoView);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //每次更新alpha值,并刷新.
                super.handleMessage(msg);
                try {
                    // API 16 and below use the int setAlpha(int) on ImageView; newer APIs use
                    // setImageAlpha. Both take 0–255.
                    if (Build.VERSION.SDK_INT <= 16) {
                        if (mLogoView != null) {
                            mLogoView.setAlpha(logo_alpha);
                            mLogoView.invalidate();// 刷新组件显示
                        }
                    } else {
                        if (mLogoView != null) {
                            mLogoView.setImageAlpha(logo_alpha);
                            mLogoView.invalidate();// 刷新组件显示
                        }
                    }

                    // Runs on the message that carries the final alpha of 0, so the view is
                    // removed after it has become fully transparent.
                    if (!isRunning) {
                        mUnityPlayer.removeView(mLogoView);
                        mLogoView = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
    }

    public void onCloseLogoActivity() {
        //另起线程
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop stops when the fade finishes or the handler has already cleared
                    // mLogoView.
                    while (isRunning && mLogoView != null) {
                        try {
                            Thread.sleep(30); //每次延时
                            if (updatelogoAlpha())
                                m_activity.mIsUnityInitComplete = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //using handler-message to update alpha
    private boolean updatelogoAlpha() {
        // Each tick subtracts 8. Starting from 255, step 31 reaches 7, and step 32 clamps to 0 and
        // ends the fade, so a full fade takes about 32 × 30 ms ≈ 1 s.
        if ((logo_alpha - 8) >= 0) {
            logo_alpha = logo_alpha - 8;
        } else {
            logo_alpha = 0;
            isRunning = false;
        }
        mHandler.sendMessage(mHandler.obtainMessage());
        return isRunning;
    }
}
