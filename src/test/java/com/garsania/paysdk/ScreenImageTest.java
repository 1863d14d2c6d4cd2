/*
 * Checks that UnityMainActivity, once RegisteredScreenShotEvent has been called with a folder,
 * watches the media store for new images. When one is a screenshot, it copies it into that folder
 * as screenShot.jpg and tells Unity the name. imageSaved plays the system side. It inserts a media
 * row, writes its pixels and notifies observers, then runs the main looper so the activity's
 * observer runs before the assertions.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;


import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No test or class name here may hold a screenshot keyword: it is part of the temporary folder path. */
@RunWith(RobolectricTestRunner.class)
public class ScreenImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Plays the phone: an image app saves a new image through the media store, which tells its observers. */
    private static void imageSaved(ContentResolver resolver, String folder, String name) throws Exception {
        ContentValues row = new ContentValues();
        // RELATIVE_PATH and DISPLAY_NAME give the folder and name the activity can judge the image
        // by.
        row.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder);
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri image = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = resolver.openOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Notifying the collection uri is what wakes the registered observer; idling the main
        // looper then lets it run.
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewSystemShotIsCopiedForUnityOnce() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        File folder = tmp.newFolder("shots");
        activity.RegisteredScreenShotEvent("Shot", "OnShot", folder.getPath());
        ContentResolver resolver = activity.getContentResolver();

        imageSaved(resolver, "Pictures/Screenshots/", "Screenshot_20261212-200000.png");
        // A second notification for the same image, so the single entry asserted below shows the
        // screenshot is copied only once.
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("screenShot.jpg"), TestSupport.unity("Shot", "OnShot"));
        assertTrue(new File(folder, "screenShot.jpg").length() > 0);
    }

    @Test
    public void aCameraPhotoIsIgnored() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        File folder = tmp.newFolder("shots");
        activity.RegisteredScreenShotEvent("Shot", "OnShot", folder.getPath());

        // An image with a camera folder and name: the observer runs but must neither copy nor
        // report anything.
        imageSaved(activity.getContentResolver(), "DCIM/Camera/", "IMG_20261212_200000.png");

        assertTrue(TestSupport.unity("Shot", "OnShot").isEmpty());
        assertFalse(new File(folder, "screenShot.jpg").exists());
    }
}
