/*
 * Checks that UnityMainActivity's settings calls start the expected system screens. It also checks
 * that returning from the app-details screen, opened for result, sends Unity a message. Three of
 * the calls only start an activity; the last starts one for result, and the answer comes back
 * through onActivityResult.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void settingsScreensOpenAndTheirReturnReachesUnity() {
        UnityMainActivity activity = TestSupport.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // App-details screens are addressed by a package: uri built from this app's package name.
        Uri app = Uri.parse("package:" + activity.getPackageName());

        activity.OpenPhoneSetIntent();
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        activity.OpenPhoneWifiIntent();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
        activity.OpenAppDetailSettingIntent();
        assertEquals(app, shadow.getNextStartedActivity().getData());

        activity.OpenSettingIntentForResult("Obj", "OnBack");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // 1011 is the request code the result must come back under to be handled.
        assertEquals(1011, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(app, settings.intent.getData());

        // Leaving settings gives RESULT_CANCELED with no data, and Unity still gets a message: an
        // empty text.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(""), TestSupport.unity("Obj", "OnBack"));
    }
}
