/*
 * Checks two ways UnityMainActivity hands work to other apps: sharing an image file with an
 * installed app found by a keyword, and opening the app's store page. TestSupport.installed
 * declares an installed app on the shadow package manager so intent lookups find it. Each test
 * then reads the next started activity.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shareSendsACompressedCopyToTheAppMatchingTheKeyword() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        TestSupport.installed(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"), "jp.example.line");
        File dir = tmp.getRoot();

        activity.ShareApplicationImage("line", dir + "/", "shot.jpg");
        // The image file does not exist yet, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot.jpg"))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.ShareApplicationImage("line", dir + "/", "shot.jpg");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("jp.example.line", send.getPackage());
        // The image goes out through a content uri, not a file path, and is sent from a compressed
        // copy written beside the original.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(new File(dir, "screenShot_cpmpress.jpg").length() > 0);
    }

    @Test
    public void storePageFallsBackToTheWebWithoutPlayServices() {
        UnityMainActivity activity = TestSupport.launch().get();
        // Robolectric has no Play services, so no answer reaches Unity.
        activity.CheckGoogleServices("Play", "OnOk");
        assertTrue(TestSupport.unity("Play", "OnOk").isEmpty());

        // With nothing able to open the store or the web page, the call returns -1 and starts
        // nothing.
        assertEquals(-1, activity.OpenGooglePlay("", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        TestSupport.installed(activity, new Intent(Intent.ACTION_VIEW, web), "org.example.browser");
        // Once a browser answers the web address, the call opens the store page on the web and
        // returns 1.
        assertEquals(1, activity.OpenGooglePlay("", ""));
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
