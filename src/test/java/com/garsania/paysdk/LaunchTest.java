/*
 * Launches UnityMainActivity and checks its start-up: screen size recorded, splash logo over the
 * Unity player, native sounds mapped to raw resources, and the billing service bound. It also
 * checks that CloseSplashLogo fades the logo out, removes it, and only then lets the back key
 * reach Unity.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsania.paysdk.utils.CropImageUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void launchShowsSplashOverUnityLoadsSoundsAndBindsBilling() {
        UnityMainActivity activity = TestSupport.launch().get();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The launch stores the display size in CropImageUtil's static fields.
        assertEquals(screen.widthPixels, CropImageUtil.screenWidth);
        assertEquals(screen.heightPixels, CropImageUtil.screenHeight);

        // The Unity player is the first child of the content view, and the splash logo is the
        // player's first child.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView logo = (ImageView) player.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(logo.getDrawable()).getCreatedFromResId());

        for (String sound : Arrays.asList("CommonClickBtn", "CommonClosePopWindow", "CommonOpenPopWindow",
                "Common_SwitchTabBtn", "Common_TurningPage")) {
            activity.PlayNativeSound(sound);
        }
        for (int raw : new int[]{R.raw.commonclickbtn, R.raw.commonclosepopwindow, R.raw.commonopenpopwindow,
                R.raw.commonswitchtabbtn, R.raw.commonturningpage}) {
            assertTrue(shadowOf(activity.mSoundPool).wasResourcePlayed(raw));
        }

        // The billing service connection is bound during launch.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(activity.mServiceConn));
    }

    @Test
    public void closeSplashLogoFadesTheLogoOutAndLetsKeysThrough() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.RegisterEsapeListener("Main", "OnEsc");
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView logo = (ImageView) player.getChildAt(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.dispatchKeyEvent(back);
        // While the splash is shown, back is not passed to the registered listener.
        assertTrue(TestSupport.unity("Main", "OnEsc").isEmpty());

        activity.CloseSplashLogo();
        List<Integer> alphas = new ArrayList<>();
        TestSupport.await(() -> {
            // The alpha is sampled on each poll, so an alpha strictly between 0 and 255 shows a
            // gradual fade.
            alphas.add(logo.getImageAlpha());
            return player.getChildCount() == 0;
        });
        assertTrue(alphas.stream().anyMatch(alpha -> alpha > 0 && alpha < 255));
        assertEquals(0, logo.getImageAlpha());

        activity.dispatchKeyEvent(back);
        // Once the logo is gone, back sends "EsapeEvent" to the registered callback.
        assertEquals(Arrays.asList("EsapeEvent"), TestSupport.unity("Main", "OnEsc"));
    }
}
