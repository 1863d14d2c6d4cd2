/*
 * Runs UnityMainActivity's photo flow under Robolectric. takePhoto opens the album or the camera,
 * the picked or shot image goes to a crop screen, and the cropped file's name is sent to Unity.
 * The test plays each step by hand: it reads the next intent started for result, checks its
 * request code and action, writes an image where that intent says, and answers with receiveResult.
 * Other tests check CropImageUtil directly: its size ratio, its bounded JPEG save and its choice
 * dialog. CropImageUtil.USER_CROP_TYPE is static, so the test that changes it puts it back.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.garsania.paysdk.utils.CropImageUtil;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One back-key press, sent through dispatchKeyEvent to see whether an escape message reaches
     * Unity at each stage.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Writes a small JPEG to a plain file path, creating missing folders first, as a crop screen
     * would save its output.
     */
    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Plays another app writing through a uri that this app handed it; only its own FileProvider's may leave it. */
    private static void writeImage(Activity activity, Uri uri) throws Exception {
        assertEquals("briefer.pet.fileprovider", uri.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aPickedPhotoIsCroppedAndItsNameReachesUnity() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.RegisterEsapeListener("Main", "OnEsc");
        // Set by hand so the back key is handled as it is once Unity has started.
        activity.mIsUnityInitComplete = true;
        ShadowActivity shadow = shadowOf(activity);
        // The trailing slash is added because the code takes the folder and the file name as
        // separate arguments.
        String dir = tmp.getRoot() + "/";

        // Mode "2" opens the album: the test expects ACTION_PICK under request code 6.
        activity.takePhoto("Photo", "OnPhoto", "2", dir, "me.jpg");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(6, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // While the album is open, back sends nothing to Unity; during the crop below, the same
        // key sends "EsapeEvent".
        activity.dispatchKeyEvent(BACK);
        assertTrue(TestSupport.unity("Main", "OnEsc").isEmpty());

        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        // The picked content uri leads straight to uCrop's activity under request code 69.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(69, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        activity.dispatchKeyEvent(BACK);
        assertEquals(Arrays.asList("EsapeEvent"), TestSupport.unity("Main", "OnEsc"));

        // uCrop saves the crop where it was told and answers.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output uri is a file uri, so its path is where the crop must be written.
        File saved = new File(output.getPath());
        writeImage(saved);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(Arrays.asList("me.jpg"), TestSupport.unity("Photo", "OnPhoto"));

        // Removes the file under the same folder and name that takePhoto was given.
        activity.deleteImage(dir, "me.jpg");
        assertFalse(saved.exists());
    }

    @Test
    public void aCameraPhotoGoesOnToTheCrop() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        ShadowActivity shadow = shadowOf(activity);

        // Mode "1" opens the camera under request code 1.
        activity.takePhoto("Photo", "OnPhoto", "1", tmp.getRoot() + "/", "cam.jpg");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(1, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera photo lands in external storage under the given name, not in the folder
        // passed to takePhoto.
        File photo = new File(Environment.getExternalStorageDirectory(), "cam.jpg");
        // Writing through the uri in EXTRA_OUTPUT must create the file above, which ties the
        // provider uri to that path.
        writeImage(activity, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(photo.exists());

        // The camera answers with no data, so the code relies on the path it chose, and that path
        // reaches uCrop as a file uri.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(69, crop.requestCode);
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void theSystemCropWritesThroughTheFileProviderAndItsCropReachesUnity() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();
        ShadowActivity shadow = shadowOf(activity);

        // Mode "3" opens the album under request code 3.
        activity.takePhoto("Photo", "OnPhoto", "3", tmp.getRoot() + "/", "sys.jpg");
        // Set after takePhoto but before the album answers, which is when the crop kind is chosen;
        // 0 sends the image to the system crop under request code 7.
        CropImageUtil.USER_CROP_TYPE = 0;
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(7, crop.requestCode);
        writeImage(activity, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Put back to 1 before the assertions, so a failing assertion cannot leave other tests
        // with the system crop.
        CropImageUtil.USER_CROP_TYPE = 1;
        assertEquals(Arrays.asList("sys.jpg"), TestSupport.unity("Photo", "OnPhoto"));
        // The system crop's output ends up in the takePhoto folder under the given name.
        assertTrue(new File(tmp.getRoot(), "sys.jpg").exists());
    }

    @Test
    public void choicePhotoOffersCameraAndAlbum() {
        UnityMainActivity activity = TestSupport.launch().get();
        // With the camera granted, choosing the camera starts it directly, with no permission
        // request in between.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        CropImageUtil.choicePhoto(activity);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.isShowing());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper; only after that has the camera intent
        // been started.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("briefer.pet.fileprovider", photo.getAuthority());
    }

    @Test
    public void ratioFitsTheLongerSideToItsBound() {
        // Landscape 4000 by 3000 against bounds of 1024 by 768: 4000 / 1024 and 3000 / 768 both
        // give 3.90625.
        assertEquals(3.90625, CropImageUtil.getRatioSize(4000, 3000, 1024, 768), 1e-9);
        // In portrait, 3000 by 4000, the height bound decides: 4000 / 768 ≈ 5.208, which is larger
        // than 3000 / 1024 ≈ 2.93.
        assertEquals(4000 / 768.0, CropImageUtil.getRatioSize(3000, 4000, 1024, 768), 1e-9);
        // An image already inside its bounds is not scaled up, so the ratio stays 1.
        assertEquals(1, CropImageUtil.getRatioSize(800, 600, 1024, 768), 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressAndSaveWritesAJpegUnderItsBound() throws Exception {
        // Random noise compresses poorly, so the code really has to work to meet the size bound;
        // the fixed seed keeps the image the same on every run.
        Bitmap noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        File file = new File(tmp.getRoot(), "small.jpg");

        // The last argument is a size bound, which the check below reads as kilobytes: 20 * 1024
        // bytes.
        assertTrue(CropImageUtil.compressAndSave(noise, file.getPath(), 20));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is a real JPEG whatever its
        // name.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        assertTrue(file.length() <= 20 * 1024);
    }
}
