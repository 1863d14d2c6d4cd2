/*
 * Shows a full-screen translucent dialog with no title bar, which dismisses itself 200 ms after it
 * is created; onStop only logs before the normal stop.
 */
package com.garsania.paysdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

public class EmptyDialog extends Dialog {

    private Button mCancelButton;


    public EmptyDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // The Handler binds to the looper of the thread running onCreate, so dismiss runs on that
        // thread.
        new Handler().postDelayed(new Runnable(){
                                      public void run() {
                                          dismiss();
                                      }
                                  }
                , 200);
    }


    @Override
    public void onStop() {
        LogUtils.logError("EmptyDialog", "ResetLandscape onStop");
        super.onStop();
    }
}
