/*
 * Opens the camera, an image picker or a crop screen for an activity, then turns the returned
 * image into a JPEG on disk and reports its file name back through the activity's
 * UnityHandleCallEvent. Static fields carry state from the launch to the result: OpenPhoto records
 * the target directory and file name, SetApplicationHandle records the control and method to call,
 * and startNativeOuput records the crop output uri that photoResult later reads. The result
 * handlers PictureResult, photoResult and UCropHandelResult continue after the launched activity
 * returns, so a launch must come first. Saving goes through compress, which uses a native JPEG
 * encoder when its libraries loaded and Bitmap.compress otherwise.
 */
package com.garsania.paysdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.garsania.paysdk.R;
import com.garsania.paysdk.UnityMainActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

//用来调起手机相册和相机，外加裁切图片
public class CropImageUtil {
    /**
     * Target directory and file name for the saved image, set by OpenPhoto and read by
     * startPhotoZoom, startUCrop and the result handlers.
     */
    public static String _savePath = "";
    public static String _saveFileName = "";

    /**
     * Control and method names passed to UnityHandleCallEvent on each reported result; they stay
     * null until SetApplicationHandle runs.
     */
    private static String mUnityPhotoControl;
    private static String mUnityPhotoMethod;

    /**
     * Screen size in pixels, read only by startUCrop when showOnScreen is true; it must be set
     * before that call.
     */
    public static int screenWidth;
    public static int screenHeight;

    private static String _localTempSaveFile = "ucropreturn.jpg";

    /**
     * Request codes for startActivityForResult: PICTURE_RESOULT for a plain pick, PHOTO_RESOULT
     * for the system crop screen, PHOTO_ZOOM for a pick that startPhotoZoom then crops.
     */
    public static final int PICTURE_RESOULT = 6;
    public static final int PHOTO_RESOULT = 7;
    public static final int PHOTO_ZOOM = 3;

    /**
     * Permission request codes used by choicePhoto; nothing in this class answers them.
     */
    public static final int REQUEST_CODE_CAMERA = 4;
    public static final int REQUEST_CODE_ALBUM = 5;

    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Selects the crop path: 0 sends images through the system crop intent in startNativeOuput, 1
     * through UCrop; with any other value startPhotoZoom launches no crop and OpenPhoto launches
     * nothing for USE_PHOTO.
     */
    public static int USER_CROP_TYPE = 1;  // 0 是NativeCrop 1 是 UCrop


    /**
     * Must run before any result arrives, since every callback passes these two names.
     */
    public static void SetApplicationHandle(String controlName, String methodName) {
        mUnityPhotoControl = controlName;
        mUnityPhotoMethod = methodName;
    }

    /**
     * Values of OpenPhoto's photoType: USE_CAMERA captures, USE_PHOTO picks, and any other string,
     * USE_PHOTO_ALBUM included, picks under PHOTO_ZOOM so the image is cropped.
     */
    public static final String USE_CAMERA = "1";
    public static final String USE_PHOTO = "2";
    public static final String USE_PHOTO_ALBUM = "3";


    //调起相机拍照
    public static final int TAKE_PHOTO = 1;
    //调起手机相册
    public static final int CHOOSE_PHOTO = 2;

    /**
     * The string compressJniBitmap returns on success; compress treats any other return as
     * failure.
     */
    public static String COMPRESS_SUCCESS_CODE = "1";

    /*compress 使用*/
    static boolean isSuppoertLibjpeg = false;

    static {
        // Loads both native libraries once, when the class is first used; if either is missing,
        // isSuppoertLibjpeg stays false and compress takes the Bitmap.compress path.
        try {
            System.loadLibrary("jpeg");
            System.loadLibrary("jpegCompress");//编译为动态库
            isSuppoertLibjpeg = true;
        } catch (UnsatisfiedLinkError e) {
            isSuppoertLibjpeg = false;
        }
    }

    /**
     * Redraws the bitmap into a fresh ARGB_8888 copy of the same size, so the pixels handed to the
     * native encoder are ARGB_8888 whatever the source config. The copy is recycled in finally
     * whether or not encoding throws, and the caller's bitmap is left alone.
     */
    public static String JniCompressBitmap(Bitmap bitmap, int quality, String path) {
        Bitmap _bitmp = null;
        try {
            _bitmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(_bitmp);
            Rect rec = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            canvas.drawBitmap(bitmap, null, rec, null);
            return saveJniBitmap(_bitmp, quality, path);
        } finally {
            if (_bitmp != null) {
                _bitmp.recycle();
            }
        }
    }


    /**
     * The path is passed as bytes in the platform default charset, with optimize set to true.
     */
    private static String saveJniBitmap(Bitmap _bitmp, int quality, String pathname) {

        return compressJniBitmap(_bitmp, _bitmp.getWidth(), _bitmp.getHeight(), quality, pathname.getBytes(), true);
    }


    /**
     * Starting JPEG quality for the native path.
     */
    private static int DEFAULT_QUALITY = 95;

    /**
     * Writes the bitmap to pathname + filename and returns whether it did. The size test uses the
     * in-memory pixel size, not an encoded size: a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes,
     * above 100 KB when newMaxSize is 100, so the native path encodes at 95 and then lowers
     * quality until the file fits. Below the limit saveBitmap writes a quality-100 JPEG.
     */
    public static boolean compress(Bitmap bitmap, String pathname, String filename, int newMaxSize) {
        LogUtils.logError("CropImageUtil", "compress:isSuppoertLibjpeg:" + isSuppoertLibjpeg);
        // Without the native libraries the whole job goes to compressAndSave, which runs its own
        // size loop.
        if (isSuppoertLibjpeg) {
            LogUtils.logInfo("CropImageUtil", "native compress");
        } else {
            LogUtils.logError("CropImageUtil", "compressAndSave");
            return compressAndSave(bitmap, pathname + filename, newMaxSize);
        }

        int quality = DEFAULT_QUALITY;
        int bitmapSize = getBitmapSize(bitmap);
        // newMaxSize is in kilobytes; multiplying by 1024 turns it into bytes.
        if (bitmapSize > (newMaxSize * 1024)) {
            LogUtils.logInfo("CropImageUtil", "compress by libjpeg");
            String _path = pathname + filename;
            String ret = JniCompressBitmap(bitmap, DEFAULT_QUALITY, _path);

            if (!COMPRESS_SUCCESS_CODE.equals(ret)) {
                return false;
            } else {
                // If the file is missing after a reported success, no re-encode happens and true
                // is still returned.
                File file = new File(_path);
                if (file.exists() && file.isFile()) {
                    long newFileSize = file.length();

                    // Each pass re-encodes the original bitmap to the same file at a lower quality
                    // and measures it again. Steps are 10 while the file is above 1000 KB and 5
                    // below: a 1200 KB file at 95 is redone at 85, and a 900 KB result then at 80.
                    // True is returned whether or not the file got under the limit.
                    while (newFileSize > newMaxSize * 1024 && quality > 0) {
                        LogUtils.logInfo("LIBJPEG", "compress newFileSize");

                        if (newFileSize > (1000 * 1024)) {
                            quality -= 10;
                        } else {
                            quality -= 5;
                        }

                        // Keeps a zero quality from reaching the encoder: from 5 the next step
                        // gives 0, the loop ends, and the file stays at its quality-5 encode.
                        if (quality <= 0) {
                            break;
                        }

                        JniCompressBitmap(bitmap, quality, _path);
                        newFileSize = file.length();
                    }
                }
                return true;
            }
        } else {
            // Bitmaps under the limit skip quality reduction and are written at full quality to
            // pathname/filename.
            try {
                saveBitmap(bitmap, pathname, filename);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }


    /**
     * 压缩并保存Bitmap到指定路径
     *
     * @param mBitmap 要保存的Bitmap
     */
    public static boolean compressAndSave(Bitmap mBitmap, String path, int maxSize) {
        // The output file is opened first, so it is created or truncated before any encoding.
        // maxSize is in kilobytes and, as in compress, is compared with the bitmap's in-memory
        // size to decide whether to reduce quality at all.
        try {
            FileOutputStream out = new FileOutputStream(path);

            int quality = 100;

            int bitmapSize = getBitmapSize(mBitmap);

            // Below the limit the JPEG goes straight to the file at quality 100, and its encoded
            // size is never measured.
            if (bitmapSize < (maxSize * 1024)) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

                // Steps mirror compress, starting from 100: an encode above 1000 KB lowers quality
                // by 10, so a 1500 KB encode is redone at 90, and an 800 KB result from that is
                // redone at 85. Quality can reach 0 here; the loop then exits with the quality-0
                // encode in os.
                while (os.toByteArray().length > maxSize * 1024 && quality > 0) {
                    // 循环判断如果压缩后图片是否大于 maxSize KB，大于继续压缩
                    if (os.toByteArray().length > 1000 * 1024) {
                        quality -= 10;
                    } else {
                        quality -= 5;
                    }
                    os.reset();// 清空os
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    // 这里压缩quality%，把压缩后的数据存放到os中
                }

                // The reduced JPEG that the loop measured is what is written.
                out.write(os.toByteArray());
                os.reset();
            }
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Native encoder from the jpegCompress library; callers expect a JPEG at the path in
     * fileNameBytes and compare the returned string with COMPRESS_SUCCESS_CODE.
     */
    private static native String compressJniBitmap(Bitmap bitmap, int srcWidth, int srcHeight, int quality, byte[] fileNameBytes, boolean optimize);

    /**
     * Returns the bitmap's in-memory byte count, not an encoded size. From API 19
     * getAllocationByteCount also counts a reused buffer larger than the current image; from API
     * 12 getByteCount gives row bytes times height. Earlier versions compute that directly: 4000
     * row bytes x 1000 rows gives 4,000,000.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        //API 19
        if (Build.VERSION.SDK_INT >= 19) {
            return bitmap.getAllocationByteCount();
        }

        if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();
        }

        return bitmap.getRowBytes() * bitmap.getHeight();//earlier version
    }


    /**
     * Set by openCamera to the uri handed to the camera as its output; nothing in this class reads
     * it.
     */
    public static Uri imageUri;

    /**
     * Authority passed to FileProvider.getUriForFile; it has to match a provider declared in the
     * manifest, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "briefer.pet.fileprovider";

    // From API 24 a file uri may not leave the app, so another app gets the FileProvider's.
    private static Uri getFileUri(Activity activity, File file) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Records the save target, then launches the camera or a picker; the image comes back in
     * onActivityResult under the request code chosen here. The camera writes its photo to the
     * external storage root under _saveFileName, not under savePath.
     */
    public static void OpenPhoto(Activity activity, String photoType, String savePath, String saveFileName) {
        _savePath = savePath;
        _saveFileName = saveFileName;
        // photoType must not be null, since equals is called on it.
        if (photoType.equals(USE_CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //指定拍照路径：外部存储根目录 + _saveFileName
            File photo = new File(Environment.getExternalStorageDirectory(), CropImageUtil._saveFileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(activity, photo));
            activity.startActivityForResult(intent, TAKE_PHOTO);
        } else if (photoType.equals(USE_PHOTO)) {
            // Both branches use PICTURE_RESOULT; they differ only in how the picker intent is
            // built.
            if (USER_CROP_TYPE == 0) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, PICTURE_RESOULT);
            } else if (USER_CROP_TYPE == 1) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                activity.startActivityForResult(intent, PICTURE_RESOULT);
            }
        } else {
            // Any other photoType picks under PHOTO_ZOOM, and startPhotoZoom then crops the uri
            // from data.getData().
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, PHOTO_ZOOM);
        }
    }

    /**
     * Turns a camera or picker result into a crop request. For TAKE_PHOTO the source is the file
     * OpenPhoto told the camera to write, and data is not read. For PHOTO_ZOOM it is the picked
     * uri, so data must be non-null. Any other flag leaves uri null.
     */
    public static void startPhotoZoom(Activity activity, int flag, Intent data) {
        System.out.println("startPhotoZoom");
        Uri uri = null;
        if (flag == TAKE_PHOTO) {
            uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + _saveFileName));
        } else if (flag == PHOTO_ZOOM) {
            uri = data.getData();
        }

        if (USER_CROP_TYPE == 1) {
            startUCrop(activity, uri, false);
        } else if (USER_CROP_TYPE == 0) {
            startNativeOuput(activity, uri);
        }
    }


    /**
     * Output uri of the system crop, set by startNativeOuput and read by photoResult; the result
     * handlers reset it to null after use.
     */
    private static Uri _uritempFile;

    /**
     * Launches the system crop activity for a 1:1, 150x150 result, which is written to small.jpg
     * in the external storage root instead of being returned in the intent. It comes back under
     * PHOTO_RESOULT, and photoResult reads it through _uritempFile.
     */
    private static void startNativeOuput(Activity activity, Uri data) {
        System.out.println("startNativeOuput");
        // From API 24 a file uri may not leave the app, so the crop gets the FileProvider's uris.
        if (Build.VERSION.SDK_INT >= 24 && "file".equals(data.getScheme())) {
            data = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(data.getPath()));
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);//比例
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 150);//输出的裁剪图片的宽高
        intent.putExtra("outputY", 150);

        // With return-data false the crop app writes to EXTRA_OUTPUT and puts no bitmap in the
        // result intent, so the image has to be read from _uritempFile.
        intent.putExtra("return-data", false);

        intent.putExtra("scale", true);//是否保留比例
        intent.putExtra("scaleUpIfNeeded", true);

        // Below API 24 the output stays a plain file uri; from 24 it is replaced by a FileProvider
        // uri for the same file.
        _uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        if (Build.VERSION.SDK_INT >= 24) {
            _uritempFile = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY,
                    new File(Environment.getExternalStorageDirectory(), "small.jpg"));
            // The clip carries the read and write grants to the output as well.
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, _uritempFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, _uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//.JPEG需要注意大写

        activity.startActivityForResult(intent, PHOTO_RESOULT);
    }


    //上传头像
    static public void choicePhoto(final Activity activity) {
        // Shows a two-button dialog. The positive button opens the camera once CAMERA is granted,
        // the negative one opens the picker once WRITE_EXTERNAL_STORAGE is granted, and a missing
        // permission is requested under REQUEST_CODE_CAMERA or REQUEST_CODE_ALBUM.
        new AlertDialog.Builder(activity)
                .setTitle("上传头像")
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runtime permissions exist from API 23; below that the install-time grant
                        // is enough, so the camera opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            //申请相机权限
                            List<String> permissionList = new ArrayList<>();

                            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                permissionList.add(Manifest.permission.CAMERA);
                            }
                            if (permissionList.size() == 0) {
                                openCamera(activity);
                            } else {
                                // The camera is not opened here after the request; that is left
                                // to whoever receives the permission result.
                                activity.requestPermissions(permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_CAMERA);
                            }

                        } else {
                            openCamera(activity);
                        }
                    }
                }).setNegativeButton("系统相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The album opens here only when the permission is already held.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ALBUM);
                        } else {
                            openAlbum(activity);
                        }
                    }
                })
                .show();
    }

    /**
     * Deletes and recreates output_image.jpg in the app's external cache directory, so the camera
     * writes into an empty file, then launches the capture under TAKE_PHOTO. A failed
     * createNewFile only prints its stack trace, and the launch still goes ahead.
     */
    public static void openCamera(Activity activity) {
        File outputImage = new File(activity.getExternalCacheDir(), "output_image.jpg");
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageUri = getFileUri(activity, outputImage);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Same picker intent as OpenPhoto's USE_PHOTO branch with USER_CROP_TYPE 1, but reported under
     * CHOOSE_PHOTO.
     */
    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent, CHOOSE_PHOTO);
    }

    /**
     * Starts UCrop from pickUri into _savePath/_saveFileName, creating the directory first.
     * showOnScreen picks one of two setups: a result capped just under the screen size at quality
     * 30 with free-style crop off, or a 1:1 result of at most 300x300 at quality 100 with
     * free-style crop on and the bottom controls hidden.
     */
    public static void startUCrop(Activity activity, Uri pickUri, boolean showOnScreen) {
        File file = new File(_savePath);
        if (!file.exists()) {
            file.mkdirs();
        }


        UCrop uCrop = UCrop.of(pickUri, Uri.fromFile(new File(_savePath + "/" + _saveFileName)));

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);//JPEG
        options.setToolbarTitle("ตัดออก");

        // Gestures for UCrop's scale, rotate and aspect-ratio tabs respectively.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
        options.setToolbarColor(ActivityCompat.getColor(activity, R.color.colorForUcrop));
        options.setStatusBarColor(ActivityCompat.getColor(activity, R.color.colorForUcrop));
        options.setMaxScaleMultiplier(10);
//maxResultSize
        if (showOnScreen) {
            options.setCompressionQuality(30);
            options.setHideBottomControls(false);
            options.setFreeStyleCropEnabled(false);

            // The larger screen side is always passed as the result width: on a 1080x1920 portrait
            // screen the limit becomes 1919 x 1079.
            if (screenWidth < screenHeight) {
                uCrop.withMaxResultSize(screenHeight - 1, screenWidth - 1);
            } else {
                uCrop.withMaxResultSize(screenWidth - 1, screenHeight - 1);
            }
        } else {
            options.setCompressionQuality(100);
            options.setHideBottomControls(true);
            options.setFreeStyleCropEnabled(true);
            uCrop.withMaxResultSize(300, 300);
            uCrop.withAspectRatio(1, 1);//裁剪比例1:1
        }

        uCrop.withOptions(options);

        uCrop.start(activity);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to path/subfile, creating the directory if needed.
     * An empty path or a FileNotFoundException returns false. An IOException thrown by close on
     * the write-failure path reaches the caller, which is why the method declares it.
     */
    public static boolean saveBitmap(Bitmap mBitmap, String path, String subfile) throws IOException {
        if (path.equals("")) {
            return false;
        }

        FileOutputStream fos;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            fos = new FileOutputStream(path + "/" + subfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole JPEG is built in memory first and written in one call.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            fos.write(baos.toByteArray());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            fos.close();
            return false;
        }

        try {
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales the bitmap down so it fits 1024 wide when landscape or square, or 768 high when
     * portrait, then writes it as PNG to path/subfile. PNG ignores the quality of 20, so the
     * scaled image is stored losslessly. Returns true only when the write and flush succeed.
     */
    public static boolean compressBitmap(Bitmap mBitmap, String path, String subfile) {

        double ratio = getRatioSize(mBitmap.getWidth(), mBitmap.getHeight(), 1024, 768);
        // The sizes are truncated: a 3000x2000 bitmap gets ratio 3000/1024 ≈ 2.93 and becomes
        // 1024x682.
        int newWidth = (int) (mBitmap.getWidth() / ratio);
        int newHeight = (int) (mBitmap.getHeight() / ratio);


        Bitmap image = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Rect rec = new Rect(0, 0, newWidth,
                newHeight);
        canvas.drawBitmap(mBitmap, null, rec, null);

        LogUtils.logInfo("AlbumActivity", "compressBitmap ratio:" + ratio + ",newWidth:" + newWidth + ",newHeight:" + newHeight);

        ByteBuffer buf = ByteBuffer.wrap(new byte[image.getWidth() * image.getHeight() * 4]);
        buf.order(ByteOrder.nativeOrder());
        image.copyPixelsToBuffer(buf);

        FileOutputStream fos = null;
        boolean ret = false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            // If opening fails, fos stays null, nothing is written and false is returned, but the
            // scaled copy is still recycled below.
            fos = new FileOutputStream(path + "/" + subfile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fos != null) {
            try {
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 20, baos1);

                fos.write(baos1.toByteArray());
                fos.flush();

                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Only the scaled copy is recycled; the caller's bitmap is left alone.
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }

        return ret;
    }


    /**
     * Returns the divisor that brings the larger side down to its limit, or 1 when it already
     * fits; the result is at least 1. The width limit applies when width >= height, the height
     * limit otherwise. Against 1024x768, an 800x1200 image gives 1200/768 = 1.5625, and 1000x600
     * gives 1 since 1000 is not above 1024.
     */
    public static double getRatioSize(int bitWidth, int bitHeight, int imageWidth, int imageHeight) {

        // 缩放比
        double ratio = 1;
        // 缩放比,由于是固定比例缩放,只用高或者宽其中一个数据进行计算即可
        if (bitWidth >= bitHeight && bitWidth > imageWidth) {
            // 如果宽度大的话根据宽度固定大小缩放
            ratio = (double) bitWidth / imageWidth;
        } else if (bitWidth < bitHeight && bitHeight > imageHeight) {
            // 如果高度高的话根据高度固定大小缩放
            ratio = (double) bitHeight / imageHeight;
        }
        // A ratio of zero or below can only come from a negative limit; it is reset to 1.
        if (ratio <= 0.0) {
            ratio = 1;
        }
        return ratio;
    }

    /**
     * A null name counts as missing, and a directory counts as existing.
     */
    public static boolean isFileExist(String fileName) {
        if (fileName != null) {
            File f = new File(fileName);
            return f.exists();
        }
        return false;
    }

    /**
     * Deletes an image by path. If the media store has a row whose DATA column equals the path,
     * that row is deleted through the content resolver, and success means exactly one row went.
     * Otherwise the file is deleted directly. A path missing on disk returns false before any
     * query.
     */
    public static boolean deleteFileImage(Activity activity, String path) {
        if (isFileExist(path) == false) {
            LogUtils.logError("CropImageUtil", "deleteFileImage, file is not exist");
            return false;
        }

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] column = {MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};
        Cursor query = MediaStore.Images.Media.query(resolver, uri, column, where, selectionArgs, null);

        // Only the first matching _ID is deleted; other rows with the same path stay.
        if (query.moveToFirst()) {
            long id = query.getLong(0);
            query.close();
            Uri tableUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            int count = activity.getContentResolver().delete(tableUri,
                    null, null);
            return (count == 1);
        } else {
            query.close();
            File file = new File(path);
            return file.delete();
        }
    }


    /**
     * Handles a plain picker result. With USER_CROP_TYPE 1 the picked uri goes to UCrop in
     * on-screen mode, or an empty string is reported when there is none. Otherwise the image's
     * file path is read from the media store, decoded, and saved through compress with a 100 KB
     * limit. The file name, or an empty string if saving failed, is then reported.
     */
    public static void PictureResult(UnityMainActivity activity, Intent data) {
        if (USER_CROP_TYPE == 1) {
            //相册
            Uri uriPhoto = data.getData();
            if (null != uriPhoto) {
                startUCrop(activity, uriPhoto, true);
            } else {
                activity.UnityHandleCallEvent(CropImageUtil.mUnityPhotoControl, CropImageUtil.mUnityPhotoMethod, "");
            }
            return;
        } else {
            String filePath = "";
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                if (selectedImage != null && filePathColumn.length > 0) {
                    // Any exception here, such as from an empty cursor or a null path, is caught
                    // below, and then no callback is made.
                    Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();

                    // An empty path, an undecodable file or a missing uri only logs; none of these
                    // makes a callback.
                    if (filePath.isEmpty()) {
                        LogUtils.logError("CropImageUtil", "get cursor failed, path is empth");
                        return;
                    }

                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (null != bitmap) {
                        String fullFileName = CropImageUtil._saveFileName;

                        if (CropImageUtil.compress(bitmap, CropImageUtil._savePath, fullFileName, 100)) {
                            activity.UnityHandleCallEvent(CropImageUtil.mUnityPhotoControl, CropImageUtil.mUnityPhotoMethod, fullFileName);

                        } else {
                            activity.UnityHandleCallEvent(CropImageUtil.mUnityPhotoControl, CropImageUtil.mUnityPhotoMethod, "");
                        }
                    } else {
                        LogUtils.logError("CropImageUtil", "get bitmap failed, bitmap is null");
                    }
                } else {
                    LogUtils.logError("CropImageUtil", "get selectedImage failed, selectedImage is null or can't get photo array");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only on the system-crop branch, since the UCrop branch returns earlier.
        _uritempFile = null;
    }

    /**
     * Reads the system crop's output from _uritempFile, saves it through compress with a 20 KB
     * limit, and reports the file name or an empty string. With no pending uri, or when opening
     * the stream or decoding fails, nothing is reported, and _uritempFile is then cleared.
     */
    public static void photoResult(UnityMainActivity activity, Intent data) {
        System.out.println("photoResult");

        if (_uritempFile != null) {
            try {
                InputStream input = activity.getContentResolver().openInputStream(_uritempFile);

                if (null != input) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();

                    if (bitmap != null) {
                        String fullFileName = _saveFileName;
                        if (CropImageUtil.compress(bitmap, _savePath, fullFileName, 20)) {
                            activity.UnityHandleCallEvent(mUnityPhotoControl, mUnityPhotoMethod, fullFileName);

                        } else {
                            activity.UnityHandleCallEvent(mUnityPhotoControl, mUnityPhotoMethod, "");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        _uritempFile = null;
    }

    /**
     * Handles UCrop's result, whose cropped JPEG UCrop has already written. The image is decoded
     * only to confirm it is readable, then recycled in finally, and the file name is reported only
     * if the path string _savePath + _saveFileName exists. A null output uri, a failed decode or a
     * failed existence check makes no callback.
     */
    public static void UCropHandelResult(UnityMainActivity activity, Intent data) {
        Bitmap bitmap = null;
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null) {
            try {
                InputStream input = activity.getContentResolver().openInputStream(resultUri);
                if (null != input) {
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    if (bitmap != null) {
                        String fullFileName = _saveFileName;
                        String savePath = _savePath + _saveFileName;
                        if (isFileExist(savePath)) {
                            activity.UnityHandleCallEvent(mUnityPhotoControl, mUnityPhotoMethod, fullFileName);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            _uritempFile = null;
        } else {
            LogUtils.logError("CropImageUtil", "UCropHandelResult resultUri == null");
            _uritempFile = null;
        }
    }
}
