/*
 * Hosts the Unity player and connects it to Android services: Google in-app billing through a
 * bound service, BluePay payments, photo capture and cropping, screenshot detection, permissions,
 * a native text input dialog, local notifications, sound effects, and device, network and SIM
 * status. Most public methods take plain strings and store a control name and a method name. They
 * answer later through UnityHandleCallEvent, which sends one string to that control and method in
 * Unity. An empty name usually means no answer is sent. onCreate builds the helpers that other
 * methods null-check, and the lifecycle overrides bind and unbind billing, start and stop the
 * screenshot listener, and close the input dialog. mTouchEventFlag and mIsUnityInitComplete
 * together decide whether the back key reaches Unity.
 */
package com.garsania.paysdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bluepay.BluePay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.garsania.paysdk.utils.AssetBundleLoadHelper;
import com.garsania.paysdk.utils.CropImageUtil;
import com.garsania.paysdk.utils.EmptyDialog;
import com.garsania.paysdk.utils.FormatUtils;
import com.garsania.paysdk.utils.LogUtils;
import com.garsania.paysdk.utils.NotificationReceiver;
import com.garsania.paysdk.utils.PermissionsHelper;
import com.garsania.paysdk.utils.ScreenShotListenManager;
import com.garsania.paysdk.utils.ShareUtil;
import com.garsania.paysdk.utils.SimHelper;
import com.garsania.paysdk.utils.SoundPoolCenter;
import com.garsania.paysdk.utils.SplashHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent class supplies the mUnityPlayer field used by InitSplash. The lifecycle overrides
 * below call super so the player keeps its own start, pause and stop handling.
 */
public class UnityMainActivity extends MessagingUnityPlayerActivity {
    public String UNITYLOGTAG = "UnityMainActivity";
    /**
     * Holds null until the billing service connects, and holds null again after a disconnect.
     * startGooglePay returns without doing anything while it is null, and unBindGoogleService
     * unbinds only when it is set.
     */
    public IInAppBillingService mService;
    /**
     * The same connection object is passed to bindService and to unbindService, because Android
     * matches the unbind to the bind by this instance.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder in the generated AIDL proxy, so billing calls go
            // through the IInAppBillingService methods.
            mService = IInAppBillingService.Stub.asInterface(service);
        }

    };

    /**
     * Passed to CreateSoundPool by initView as the size given to SoundPoolCenter.
     */
    int maxSoundPoolCount = 10;
    /**
     * While true, EsapeKeyEventToUnity drops the back key. takePhoto and SetTouchEventFlag set it,
     * and onActivityResult clears it once a picker or crop result comes back.
     */
    private  Boolean mTouchEventFlag = false;
    /**
     * Compared with resultCode in onActivityResult. Because it equals RESULT_CANCELED, a cancelled
     * activity takes the early branch there.
     */
    private static final int NONE = 0;
    /**
     * Request code matched in onActivityResult, whose results are handed to
     * GoolePayHelper.OnGoogleResult.
     */
    private static final int GOOGLE = 1001;
    SoundPoolCenter mSoundPool = null;
    private EditBoxDialog mEditBox = null;
    private GoolePayHelper m_googlepayHelper = null;
    private SplashHelper m_splashHelper = null;
    private AssetBundleLoadHelper m_loadBundleHelper = null;
    private String mPayInfo = "";
    /**
     * Success target for Google Play purchases, set in startGooglePay. An empty string means
     * nothing has been registered yet.
     */
    public String mUnityPayControl = "";
    public String mUnityPayMethod = "";
    /**
     * Set together by StartBluePay and read by BluePayBuySuccess and BluePayBuyFailed. If the
     * control or the needed method is empty, the result is not sent on.
     */
    public String mUnityBluePayControl = "";
    public String mUnityBluePayMethod = "";
    public String mUnityBluePayFailMethod = "";
    /**
     * Set by RegisterEsapeListener. Both must be non-empty before EsapeKeyEventToUnity forwards
     * anything.
     */
    private String mUnityEsapeKeyControl = "";
    private String mUnityEsapeKeyMethod = "";
    private String mRequestControl = "";
    private String mRequestSuccessMethod = "";
    private String mRequestFailMethod = "";
    /**
     * Set by StartEditBoxDialog. The close method is called both when the dialog is cancelled and
     * when onPause tears it down, and it always receives "closeParentView".
     */
    private String mRoomChatControl = "";
    private String mRoomChatCloseMethod = "";
    private String mRoomChatSendMethod = "";
    private byte[] mLoadResByteList = new byte[20];
    /**
     * While false, dispatchKeyEvent swallows every key, and onKeyDown does not take over the back
     * key.
     */
    public boolean mIsUnityInitComplete = false;
    private ScreenShotListenManager m_screenShotListenManager = null;
    /**
     * Keeps start and stop paired, so repeated onResume calls never register a second listener.
     */
    private boolean mIsHasScreenShotListener = false;
    private String mScreenShotControl = "";
    private String mScreenShotMethod = "";
    /**
     * Directory handed to CropImageUtil.saveBitmap for each detected screenshot. It is read when
     * the shot arrives, not when listening starts.
     */
    private String mScreenShotPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it creates mUnityPlayer, which InitSplash hands to
        // SplashHelper.
        super.onCreate(savedInstanceState);
        LogUtils.logInfo(UNITYLOGTAG, "onCreate");
        FormatUtils.init(this);
        // 初始化闪屏
        InitSplash();
        //初始化Google内购
        bindGoogleService();
        // 截屏监听
        try {
            // If creation throws, the manager stays null and startScreenShotListen skips listening
            // for this activity's lifetime.
            m_screenShotListenManager = ScreenShotListenManager.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_googlepayHelper = new GoolePayHelper(this);
        m_loadBundleHelper = new AssetBundleLoadHelper(this);
        // The bundle helper is created and loaded here, before Unity can call
        // ReadBundleAllFilePath or ReadBundle. Those return null only if the helper is missing.
        m_loadBundleHelper.LoadAssetBundle();
        // 检测手机系统版本
        checkVersion();
        // 初始化腾讯Bugly
        InitCrashReport();

        // The display size goes into CropImageUtil's static fields here, so any later photo crop
        // can use it.
        Point pt = getScreenPoint();
        CropImageUtil.screenWidth = pt.x;
        CropImageUtil.screenHeight = pt.y;
        // The singleton gets this activity now. CheckPermissions, RequestPermissions,
        // onRequestPermissionsResult and the settings return all go through it afterward.
        PermissionsHelper.getInstance().Init(this);

    }

    /**
     * The two sizes are only logged. The actual work is showing an EmptyDialog, which
     * runOnUiThread posts to the UI thread so the dialog is created there whatever thread calls
     * this.
     */
    public void ResetLandscape(String curWidth, String curHeight)
    {
        if (curWidth != null && curHeight != null)
        {
            LogUtils.logError("UnityMainActivity", "ResetLandscape curWidth: " + curWidth + " curHeight: " + curHeight);
        }
        runOnUiThread(new Runnable() {
            public void run()
            {
                EmptyDialog emp = new EmptyDialog(UnityMainActivity.this);
                emp.show();
            }
        });
    }
    /**
     * Unbinds billing and cancels the referrer task before super.onDestroy. cancel(true) is called
     * only if the singleton was started by ReceiveFbDeepLinkData.
     */
    @Override
    public void onDestroy() {

        //销毁Google
        unBindGoogleService();
        //销毁渠道
        s2sReferrerReceiver referrerReceiver = s2sReferrerReceiver.getInstance();
        if (referrerReceiver.isInit()) {
            referrerReceiver.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Listening starts on every resume and stops on every pause, so screenshots are caught
        // only while this activity is in the foreground.
        startScreenShotListen();
    }

    /**
     * Tearing down the edit box here sends Unity the same close call as a user cancel. Clearing
     * mEditBox lets the next StartEditBoxDialog build a fresh dialog.
     */
    @Override
    public void onPause() {
        // 关闭EditBox
        if (mEditBox != null) {
            LogUtils.logError("UnityMainActivity", "in onPause CloseEditBox");
            UnityHandleCallEvent(mRoomChatControl, mRoomChatCloseMethod, "closeParentView");
            mEditBox.Hide();
            mEditBox = null;
        }
        super.onPause();
        // Stopped after super.onPause. mIsHasScreenShotListener then lets the next onResume
        // register again.
        stopScreenShotListen();
    }
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Because && binds tighter than ||, the test reads: (no data and not an OK camera shot) or a
     * zero result code, and never for the settings code. Example: TAKE_PHOTO with RESULT_OK (-1)
     * and null data fails both halves and reaches the switch. GOOGLE with RESULT_CANCELED (0)
     * takes the first branch, so GoolePayHelper never sees that cancel.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NONE is 0, the same value as RESULT_CANCELED, so a cancel or a null result clears the
        // touch lock. Otherwise an external picker that returns nothing would leave the back key
        // blocked for good. The settings screen always comes back that way, and goes on to its
        // callback instead. A camera that answers OK with no data has written its file, and goes
        // on to the crop.
        if ((data == null && !(requestCode == CropImageUtil.TAKE_PHOTO && resultCode == RESULT_OK) || resultCode == NONE)
                && requestCode != PermissionsHelper.requestSettingCode) {
            // 有时候文件选择的是个第三方管理器的时候 中间可能会出现问题 然后就会return掉然后就无法释放了
            mTouchEventFlag = false;
            LogUtils.logError(UNITYLOGTAG, "onActivityResult can't go on handle");
            if (data == null) LogUtils.logError(UNITYLOGTAG, "ActivityResult's data = null");
        } else {
            switch (requestCode) {
                // The camera case has no break and falls through to the album case on purpose.
                // Both the gallery result and the camera result go on to cropping.
                case CropImageUtil.TAKE_PHOTO: // 如果是调用相机拍照时

                // The lock is not cleared here, because cropping starts a new result that clears it.
                case CropImageUtil.PHOTO_ZOOM: // 如果是直接从相册获取
                    // The request code is passed on so startPhotoZoom can tell a camera shot from
                    // an album pick when it reads the image.
                    CropImageUtil.startPhotoZoom(this, requestCode, data);
                    break;
                // Each final crop result clears the lock before handing the data on. Back key
                // events can reach Unity again even if result handling throws.
                case CropImageUtil.PHOTO_RESOULT:
                    mTouchEventFlag = false;
                    CropImageUtil.photoResult(this, data);
                    break;
                case CropImageUtil.PICTURE_RESOULT:
                    mTouchEventFlag = false;
                    CropImageUtil.PictureResult(this, data);
                    break;
                case UCrop.REQUEST_CROP:
                    mTouchEventFlag = false;
                    CropImageUtil.UCropHandelResult(this,data);
                    break;
                // The billing result is forwarded with its result code. The null check covers a
                // helper that onCreate never reached.
                case GOOGLE:
                    if (m_googlepayHelper != null) {
                        m_googlepayHelper.OnGoogleResult(resultCode, data);
                    }
                    break;
                // The request code used by OpenSettingIntentForResult.
                case PermissionsHelper.requestSettingCode:
                    // PermissionsHelper answers with the control and method that
                    // OpenSettingIntentForResult stored just before launching the settings screen.
                    PermissionsHelper.getInstance().HandleGotoSettingCallback();
                    break;
                default:
                    break;
            }
        }
    }

    // 监听Esape事件
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken over only once Unity is ready. Any open edit box is hidden first, then the
        // escape event is offered to Unity, which may still drop it under the touch lock.
        // Returning true stops the activity's default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mIsUnityInitComplete) {
            // 拦截返回键
            System.out.println("按下了back键   onKeyDown()");
            HideEditBoxDialog("");
            EsapeKeyEventToUnity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true marks the event as handled, so before Unity is ready no key reaches the
        // player or onKeyDown.
        if (!mIsUnityInitComplete) return true;
        return super.dispatchKeyEvent(event);
    }

    // 注册截屏事件
    public void RegisteredScreenShotEvent(String Control, String Method, String path) {
        // The listener reads these three fields when a shot arrives, so this can be called before
        // or after listening starts.
        mScreenShotPath = path;
        mScreenShotControl = Control;
        mScreenShotMethod = Method;
    }

    private void startScreenShotListen() {
        if (!mIsHasScreenShotListener && m_screenShotListenManager != null) {
            // The listener must be set before startListen, or early shots would have no handler.
            m_screenShotListenManager.setListener(
                    new ScreenShotListenManager.OnScreenShotListener() {
                        public void onShot(String imagePath) {
                            // 在这里处理截图操作
                            if (imagePath.isEmpty())
                            {
                                LogUtils.logError("UnityMainActivity", "ScreenShotListen get imagePath failed, path is empth");
                            }
                            else
                            {
                                try {
                                    LogUtils.logError("UnityMainActivity", "ScreenShotListen start decodeFile");
                                    // The screenshot is re-saved under the fixed name
                                    // screenShot.jpg in mScreenShotPath. Unity receives only that
                                    // file name, and only when saveBitmap reports success.
                                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                                    // 保存截图，成功后通知Unity
                                    if(CropImageUtil.saveBitmap(bitmap, mScreenShotPath, "screenShot.jpg"))
                                    {
                                        UnityHandleCallEvent(mScreenShotControl, mScreenShotMethod, "screenShot.jpg");
                                    }
                                }
                                catch (Exception e) {
                                    // On failure Unity gets no callback, only a log line.
                                    e.printStackTrace();
                                    LogUtils.logError("UnityMainActivity", "printStackTrace");
                                }
                            }
                        }
                    });
            m_screenShotListenManager.startListen();
            mIsHasScreenShotListener = true;
        }
    }

    private void stopScreenShotListen() {
        if (mIsHasScreenShotListener && m_screenShotListenManager != null) {
            m_screenShotListenManager.stopListen();
            mIsHasScreenShotListener = false;
        }
    }

    // Unity调用显示Toast
    public void MakeToastText(String context)
    {
        // runOnUiThread runs the toast at once on the UI thread, or posts it there from any other
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityMainActivity.this, context, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void CloseSplashLogo()
    {
        if (m_splashHelper != null)
        {
            // The null check covers an InitSplash that failed in the SplashHelper constructor.
            m_splashHelper.onCloseLogoActivity();
        }

    }

    // 跳转到个人应用程序
    public void ShareApplicationImage(String packageName, String screenShotDir, String screenShotName)
    {
        ShareUtil.ShareImageToApplication(this, packageName, screenShotDir, screenShotName);
    }
    private void bindGoogleService()
    {
        try{
            // The intent names the Play Store package explicitly, because bindService needs an
            // explicit intent on newer Android versions. BIND_AUTO_CREATE starts the service if it
            // is not already running.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    private void unBindGoogleService()
    {
        try {
            // unbindService is called only after onServiceConnected has set mService. Any
            // exception from the unbind is logged.
            if (mService != null) {
                unbindService(mServiceConn);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    private void InitSplash()
    {
        try
        {
            // If the constructor throws, m_splashHelper stays null. If LogoViewInit throws, the
            // helper stays set. Either way onCreate goes on.
            m_splashHelper = new SplashHelper(this, mUnityPlayer);
            m_splashHelper.LogoViewInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void InitCrashReport()
    {
        try{
            // The last argument is the Bugly debug switch, off here. A failure to start crash
            // reporting is only printed.
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used for nearly every callback to Unity. UnitySendMessage calls the named method on the
     * Unity object named by control with one string argument. Errors are logged so a bad target
     * cannot break the calling Java code.
     */
    public void UnityHandleCallEvent(String control, String method, String context)
    {
        LogUtils.logInfo("UnityHandleCallEvent", "control:" + control + " method:" + method + " param:" + context);
        try
        {
            UnityPlayer.UnitySendMessage(control, method, context);
        }
        catch(Exception e)
        {
            LogUtils.logError("UnityHandleCallEvent", "handle error");
            e.printStackTrace();
        }
    }

    public void AndroidCallUnity(String method, String param)
    {
        // Always targets the Unity object "Main". Unlike UnityHandleCallEvent, it neither logs nor
        // catches errors.
        UnityPlayer.UnitySendMessage("Main", method, param);
    }

    // 读取本地所有的AssetBundle路径
    public String[] ReadBundleAllFilePath()
    {
        LogUtils.logInfo("UnityMainActivity", "ReadBundleAllFilePath");
        String [] fileList = null;
        // Returns null when the helper is missing, so callers must handle null as well as an empty
        // array.
        if (m_loadBundleHelper != null) fileList = m_loadBundleHelper.GetAllAssetBundleFileName();
        return fileList;
    }

    // 读取某个AssetBundle数据
    public byte[] ReadBundle(String fileName)
    {
        LogUtils.logInfo("UnityMainActivity", "ReadBundle:"+ fileName);
        byte[] fileData = null;
        if (m_loadBundleHelper != null) fileData = m_loadBundleHelper.GetFileOfByteData(fileName);
        return fileData;
    }
    public void ClearStorageBundleData()
    {
        LogUtils.logInfo("UnityMainActivity", "ClearStorageBundleData");
        if (m_loadBundleHelper != null) m_loadBundleHelper.ClearData();
    }
    // 查询当前用户未完成的Google订单
    public void checkGooglePurchasedItems(String control, String method)
    {
        // Without a helper, Unity is answered at once with an empty string, so it is not left
        // waiting for a result.
        if (m_googlepayHelper != null)
        {
            m_googlepayHelper.checkGooglePurchasedItems(control, method);
        }
        else
        {
            UnityHandleCallEvent(control,method, "");
        }
    }
    // 将未完成的Google订单完成
    public void consumeGooglePurchasedItem(String consumestr)
    {
        // No callback is sent when the helper is missing.
        if (m_googlepayHelper != null)
        {
            m_googlepayHelper.consumeGooglePurchasedItem(consumestr);
        }

    }
    public void startGooglePay(String goodsID, String orderIDStr,String s_control, String s_method, String failedMethod)
    {
        // Returns with no callback to Unity while the billing service is not connected. Unity must
        // not depend on a failure call in that case.
        if(mService == null) return;
        LogUtils.logError("MainActivity", "startGooglePay:goodsID = " + goodsID
                + ", startGooglePay:orderID = " + orderIDStr);
        // The success target is kept in the public fields, while the helper gets the control and
        // the failure method directly.
        mUnityPayControl = s_control;
        mUnityPayMethod = s_method;
        if (m_googlepayHelper != null)
        {
            m_googlepayHelper.StartGooglePay(goodsID, orderIDStr, s_control, failedMethod);
        }

    }
    public void getGoogleGoodsDetail(String separator, String skuStr, String control, String method)
    {
        if (m_googlepayHelper != null) {
            // separator and skuStr are handed on unchanged; GoolePayHelper splits and queries them
            // and answers Unity itself.
            m_googlepayHelper.getGoogleGoodsDetail(separator, skuStr, control, method);
        }
    }

    public void getLocalSavedGoogleOrder(String control, String method)
    {
        LogUtils.logInfo("UnityMainActitivity", "getLocalSavedGoogleOrder");
        if (m_googlepayHelper != null) {
            m_googlepayHelper.getLocalSavedGoogleOrder(control, method);
        }
    }
    /**
     * orderInfo must be a JSON object with "purchaseData" and "dataSignature" string keys. A
     * missing key or bad JSON throws JSONException, which is logged, and nothing is removed.
     */
    public void changeLocalGoogleOrder(String orderInfo){
        if (m_googlepayHelper != null){
            try {
                LogUtils.logInfo("MainUnityActivity", "orderInfo = " + orderInfo);
                JSONObject obj = new JSONObject(orderInfo);
                String purchaseData = obj.getString("purchaseData");
                String purchaseSignature = obj.getString("dataSignature");
                 m_googlepayHelper.RemoveGoogleOrder(purchaseData,purchaseSignature);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.logError("MainUnityActivity", "changeLocalGoogleOrder failed");
            }

        }
    }
    public void SaveLocalGoogleOrder(String orderInfo)
    {
        if (m_googlepayHelper != null){
            try {
                LogUtils.logInfo("MainUnityActivity", "orderInfo = " + orderInfo);
                // Uses the same JSON shape as changeLocalGoogleOrder. A parse failure means
                // nothing is saved.
                JSONObject obj = new JSONObject(orderInfo);
                String purchaseData = obj.getString("purchaseData");
                String purchaseSignature = obj.getString("dataSignature");
                m_googlepayHelper.SaveGoogleOrder(purchaseData, purchaseSignature);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.logError("MainUnityActivity", "changeLocalGoogleOrder failed");
            }
        }
    }
    // 初始化音效池
    private void initView() {
        try {
            // maxSoundPoolCount is 10, so the pool is built with that size unless CreateSoundPool
            // was already called.
            CreateSoundPool(maxSoundPoolCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static and shared by every instance. It is written by the listener from obtainPhoneInfo and
     * read by GetPhoneSignalLevel, and holds 0 until the first signal callback.
     */
    static int phoneSignal;
    // 检测手机版本
    private void checkVersion() {
        LogUtils.logInfo("UnityMainActivity", "checkVersion = " + android.os.Build.VERSION.SDK_INT);
        // Both branches call initView, so the sound pool is set up at every SDK level and only the
        // log differs.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // 安卓23为6.0
            //Android6.0需要动态获取权限
            initView();
        } else  {

            initView();
        }
    }

    public void takePhoto(String apply_control, String apply_method, String photoType, String savePath, String saveFileName) {
        // The crop type and Unity target are set on CropImageUtil before OpenPhoto launches the
        // picker. The lock is set afterward, so a back press during the external activity is not
        // forwarded.
        CropImageUtil.USER_CROP_TYPE = 1;
        CropImageUtil.SetApplicationHandle(apply_control, apply_method);
        CropImageUtil.OpenPhoto(this, photoType, savePath, saveFileName);
        // 设置触屏事件不可用，别跳后边监听不了Esape事件啦
        mTouchEventFlag = true;
    }
    // 删除本地图片
    public void deleteImage(String path, String imageName) {
        // The two parts are joined with no separator, so path must end with one. For example,
        // "/data/img/" + "a.jpg" gives "/data/img/a.jpg".
        String filePath = path + imageName;
        CropImageUtil.deleteFileImage(this, filePath);
    }

    // 设置触屏事件，别跳后边监听不了Esape事件啦
    public void SetTouchEventFlag(boolean isLock)
    {
        mTouchEventFlag = isLock;
    }
    public void EsapeKeyEventToUnity()
    {
        // Under the touch lock the event is dropped, not queued, so Unity never sees that back
        // press.
        if (mTouchEventFlag)
        {
            LogUtils.logError("UnityMainActivity", "TouchEventFlag is true");
            return ;
        }

        // Registering with an empty control or method turns forwarding off.
        if (!mUnityEsapeKeyMethod.equals("") && !mUnityEsapeKeyControl.equals("")) {
            UnityHandleCallEvent(mUnityEsapeKeyControl, mUnityEsapeKeyMethod, "EsapeEvent");
        }
    }
    public void RegisterEsapeListener(String control, String method)
    {
        mUnityEsapeKeyControl = control;
        mUnityEsapeKeyMethod = method;
    }

    /**
     * Creates the pool only on the first call; later calls, and their max, are ignored. The five
     * names registered here are the only names PlayNativeSound can play.
     */
    public void CreateSoundPool(int max)
    {
        if (mSoundPool == null)
        {

            mSoundPool = new SoundPoolCenter(max, this);
            mSoundPool.registerRawSound("CommonClickBtn", R.raw.commonclickbtn);
            mSoundPool.registerRawSound("CommonClosePopWindow", R.raw.commonclosepopwindow);
            mSoundPool.registerRawSound("CommonOpenPopWindow", R.raw.commonopenpopwindow);
            mSoundPool.registerRawSound("Common_SwitchTabBtn", R.raw.commonswitchtabbtn);
            mSoundPool.registerRawSound("Common_TurningPage", R.raw.commonturningpage);
            mSoundPool.loadAllSound();
        }
    }
    public void PlayNativeSound(String AudioName)
    {
        LogUtils.logInfo(UNITYLOGTAG, "PlayNativeSound soundName= " + AudioName);
        // AudioName must match a name registered in CreateSoundPool.
        mSoundPool.playSound(AudioName, 1.0f);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.logError(UNITYLOGTAG, "onRequestPermissionsResult1");
        // PermissionsHelper handles the result before super, so its Unity callback is sent first.
        PermissionsHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.logError(UNITYLOGTAG, "onRequestPermissionsResult2");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // 检查权限
    // indexs-权限下标 Index|Index|...
    public void CheckPermissions(String indexs, String control, String method)
    {
        // Results are sent to control and method by PermissionsHelper, not here.
        PermissionsHelper.getInstance().CheckPermissons(indexs, control, method);
    }
    public void RequestPermissions(String indexs,String control,String method,String needRequest)
    {
        // needRequest is passed through as a string; PermissionsHelper decides how to use it.
        PermissionsHelper.getInstance().RequestPermissons(indexs, control, method,needRequest);
    }
    // 检测手机是否具有谷歌支持
    public void CheckGoogleServices(String control, String method)
    {
        try
        {
            // Only ConnectionResult.SUCCESS counts. Any other status, such as a missing or
            // outdated Play services install, is treated as unavailable.
            boolean isRealDevice = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;
            if (isRealDevice)
            {
                // Unity is called only when services are available and both names are non-empty.
                // When services are unavailable there is only a log line, so Unity must treat
                // silence as failure.
                if(!control.equals("") && !method.equals(""))
                {
                    UnityHandleCallEvent(control, method, "");
                }
            }
            else
            {
                LogUtils.logError("UnityMainActivity", "GoogleServices is not available");
            }
        }
        catch(Exception e)
        {
            LogUtils.logError("CheckGoogleServices"
                    ," Exception : " + e.toString());
        }
    }

    // 检测Google应用商店
    public int OpenGooglePlay(String marketUrl, String webPageUrl)
    {
        if (m_googlepayHelper != null)
        {
            // Returns GoolePayHelper's own result code, or -1 when the helper is missing.
            return m_googlepayHelper.OpenGooglePayStore(marketUrl, webPageUrl);
        }
        return -1;
    }
    // 开启蓝色支付
    public void StartBluePay(String payInfo, String control, String successMethod, String failMethod)
    {
        // The callback names are stored before the payment starts, so they are in place when
        // BluePay calls back.
        mUnityBluePayControl = control;
        mUnityBluePayMethod = successMethod;
        mUnityBluePayFailMethod = failMethod;
        startBlueServicePay(payInfo);
    }

    private void startBlueServicePay(String payInfo)
    {
        // Both outcomes route through the public result methods, which check the stored names
        // before calling Unity.
        BluePay.pay(payInfo, new BluePay.Callback() {
            @Override
            public void onSuccess(String info) {
                BluePayBuySuccess(info);
            }

            @Override
            public void onFailed(String info) {
                BluePayBuyFailed(info);
            }
        });
    }

    public void InitBluePay()
    {
        // Hands this activity to BluePay's own setup.
        BluePay.init(this);
    }

    public void BluePayBuySuccess(String payInfo)
    {
        // 是否回调
        if (mUnityBluePayControl.equals("") || mUnityBluePayMethod.equals(""))
        {
            return ;
        }
        UnityHandleCallEvent(mUnityBluePayControl, mUnityBluePayMethod,payInfo);
    }
    public void BluePayBuyFailed(String payInfo)
    {
        if (mUnityBluePayControl.equals("") || mUnityBluePayFailMethod.equals(""))
        {
            LogUtils.logError("UnityMainActivity", "BluePayBuy Failed's control and method is empty");
        }
        else
        {
            UnityHandleCallEvent(mUnityBluePayControl, mUnityBluePayFailMethod, payInfo);
        }
    }


    // 开启编辑框
    public void StartEditBoxDialog(String control, String closeCallback, String sendBtnCallback, String plText,String inputType, String inputLimit)
    {
        // The names are stored on the calling thread, and the dialog is built on the UI thread. If
        // a dialog is already open, a second call only replaces these names.
        mRoomChatControl = control;
        mRoomChatCloseMethod = closeCallback;
        mRoomChatSendMethod = sendBtnCallback;
        runOnUiThread(new Runnable() {
            public void run() {
                if (mEditBox == null) {
                    // inputType and inputLimit must be decimal integer strings, because parseInt
                    // throws on anything else.
                    int inputMode = Integer.parseInt(inputType);
                    int maxLength = Integer.parseInt(inputLimit);
                    mEditBox = new EditBoxDialog(UnityMainActivity.this, "", plText, inputMode, 4, 2, maxLength);

                    // 发送回调
                    mEditBox.setSendCallBack(new DialogCallback() {
                        @Override
                        public void doCallback(String param) {
                            // The typed text is sent only if a send method was given. mEditBox is
                            // cleared either way, so the next call builds a new dialog.
                            if (!mRoomChatSendMethod.equals("")) {
                                UnityHandleCallEvent(mRoomChatControl, mRoomChatSendMethod, param);
                            }
                            mEditBox = null;
                        }

                        @Override
                        public void doCallback() {

                        }
                    });
                    // 关闭回调
                    mEditBox.setCancelCallBack(new DialogCallback() {
                        @Override
                        public void doCallback() {
                            // The close callback always sends "closeParentView", matching what
                            // onPause sends.
                            if (!mRoomChatCloseMethod.equals("")) {
                                LogUtils.logError("UnityMainActivity", "call close callback");
                                UnityHandleCallEvent(mRoomChatControl, mRoomChatCloseMethod, "closeParentView");
                            }

                            mEditBox = null;
                        }

                        @Override
                        public void doCallback(String param) {

                        }
                    });
                    mEditBox.show();
                }
            }
        });
    }

    /**
     * From API 19 the sticky immersive flag keeps bars hidden after a swipe. Older versions fall
     * back to low profile, which only dims the bars.
     */
    public static void hideBottomUI(final View view) {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 19) {
            flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    // hide nav bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    // hide status bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    // hide nav bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    // hide status bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        view.setSystemUiVisibility(flag);
    }
    public void HideEditBoxDialog(String context)
    {
        // Hides the dialog without any callback to Unity, unlike onPause and the dialog's own
        // cancel.
        if (mEditBox != null)
        {
            mEditBox.Hide();
            mEditBox = null;
        }
    }
    public void ReceiveFbDeepLinkData(String referrerBundle ,String deepLinkUrl) {
        try {
            String refUrl = "utm_source=facebook&utm_medium=cpc&utm_content=" + deepLinkUrl.substring(deepLinkUrl.indexOf("app://") + "app://".length(), deepLinkUrl.length());
            if (referrerBundle != null) {
                refUrl += "&fb_ref=" + referrerBundle;
            }
            s2sReferrerReceiver referrerReceiver = s2sReferrerReceiver.getInstance();
            // The first call starts the referrer singleton with the query as the "referrer" extra
            // and runs it. Later calls only replace the referrer on the running instance.
            if (!referrerReceiver.isInit()) {
                Intent intent = new Intent();
                intent.putExtra("referrer", refUrl);
                referrerReceiver.init(this, intent);
                referrerReceiver.execute();
            } else {
                referrerReceiver.setReferrer(refUrl);
            }
            LogUtils.logInfo("AppLinkData", "AppLinkData ref:" + refUrl);

        } catch (Exception e) {
            // Any failure, such as a null deepLinkUrl, is logged and nothing is passed to the
            // referrer.
            LogUtils.logError("AppLinkData", "AppLinkData Exception:" + e.toString());
            e.printStackTrace();
        }
    }

    public void SetReferrerReceiverUserId(String userId) {
        // 设置计时器的userID
        s2sReferrerReceiver referrerReceiver = s2sReferrerReceiver.getInstance();
        // Before the receiver is initialised, the user id is dropped, not stored for later.
        if (referrerReceiver.isInit()) {
            referrerReceiver.setUserId(userId);
        }
    }

    public void SetReferrerReceiverActivate() {
        s2sReferrerReceiver referrerReceiver = s2sReferrerReceiver.getInstance();
        // Same guard: activation is ignored until ReceiveFbDeepLinkData has started the receiver.
        if (referrerReceiver.isInit()) {
            referrerReceiver.setActivate(true);
        }
    }

    public void OpenPhoneSetIntent() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }
    public void OpenPhoneWifiIntent() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * The package URI opens this app's own details screen. No result comes back, unlike
     * OpenSettingIntentForResult.
     */
    public void OpenAppDetailSettingIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void OpenSettingIntentForResult(String control, String method) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // The callback is stored before launching. onActivityResult exempts requestSettingCode
        // from its early branch, because this screen returns a cancel with no data.
        PermissionsHelper.getInstance().SetGotoSettingCallback(control, method);
        startActivityForResult(intent, PermissionsHelper.requestSettingCode);
    }

    public void StartLocalNotication(String schemeUrl, String displayContent,String sencondTime,String intentCode)
    {
        try
        {
            // A non-numeric delay or code is printed and nothing is scheduled.
            int int_sencondTime = Integer.parseInt(sencondTime);
            int int_intentCode = Integer.parseInt(intentCode);
            addLocalNotication(schemeUrl, displayContent, int_sencondTime,int_intentCode);
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }

    }
    /**
     * intentCode is both the PendingIntent request code and the "codeIndex" extra. Two calls with
     * the same code and schemeUrl make an equal PendingIntent, so FLAG_UPDATE_CURRENT replaces its
     * extras and AlarmManager.set replaces the earlier alarm. For example, code 3 at 60 s and then
     * at 120 s leaves only the 120 s alarm.
     */
    private void addLocalNotication(String schemeUrl, String displayContent, int intervalSencond,int intentCode) {

        Calendar calendar = Calendar. getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is now plus intervalSencond seconds. calendar.getTimeInMillis() gives
        // that as wall-clock milliseconds for the RTC alarm.
        calendar.add(Calendar.SECOND, intervalSencond);

        Intent localNotificationIntent = new Intent(this, NotificationReceiver.class);

            // 设置广播接受者
        localNotificationIntent.setClass(UnityMainActivity.this, NotificationReceiver.class);
        localNotificationIntent.setData(Uri.parse(schemeUrl));

        localNotificationIntent.putExtra("msg", "play_hskay");
        localNotificationIntent.putExtra("content", displayContent);
        localNotificationIntent.putExtra("codeIndex", intentCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, intentCode, localNotificationIntent
                , PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so a sleeping device delivers the broadcast when it next
        // wakes. From API 19, set() lets the system adjust the exact time.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
    // 获取设备状况
    public void getDeviceStatus()
    {

        // availMem comes from ActivityManager in bytes, and getTotalPss in kilobytes. The
        // divisions bring both to MB: availMem of 1,572,864,000 bytes gives 1500.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo systemInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(systemInfo);

        android.os.Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(memoryInfo);
        long cpuTime = getAppCpuTime();
        long totalTime = getTotalCpuTime();
        long availableMem = systemInfo.availMem / 1024 / 1024;// MB
        long usedMem = memoryInfo.getTotalPss()/1024;// MB
        // The last field comes from MemoryInfo.threshold, the level at which the system counts
        // memory as low, converted to MB.
        long totalMem = systemInfo.threshold / 1024 / 1024;// MB
        // cpu|total|availMem|usedMem|totalMem|
        LogUtils.logInfo("", "发送数据至Unity");
        // The CPU figures are cumulative clock-tick counts, so Unity must compare two reports to
        // get a usage rate.
        UnityHandleCallEvent("AppDataReportManager(Clone)", "GetDeviceStatusCallback", cpuTime + "|" + totalTime + "|" + availableMem + "|" + usedMem + "|" + totalMem);
    }
    // 获取系统总的cpu时间
    long getTotalCpuTime()
    {
        String[] cpuInfos = null;
        try
        {
            // The first line of /proc/stat is the summed "cpu" line. It starts "cpu" followed by
            // two spaces, so split(" ") gives "cpu", an empty string, then the counters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            LogUtils.logInfo("test_total:", load);
            reader.close();
            cpuInfos = load.split(" ");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // 读取失败时返回0
        if (cpuInfos == null) return 0;
        // Indexes 2 to 8 are user, nice, system, idle, iowait, irq and softirq. For example, "cpu
        // 100 0 50 800 10 0 5" sums to 965.
        long totalTime = Long.parseLong(cpuInfos[2])
                + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[6])
                + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
        return totalTime;
    }
    // 获取当前进程的cpu时间
    long getAppCpuTime()
    {
        String[] cpuInfos = null;
        try
        {
            int pid = android.os.Process.myPid();
            // Reads this process's own stat line through the pid from android.os.Process.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            LogUtils.logInfo("test_app:", load);
            reader.close();
            cpuInfos = load.split(" ");
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // 读取失败时返回0
        if (cpuInfos == null) return 0;
        // Zero-based fields 13 to 16 are utime, stime, cutime and cstime in clock ticks, which
        // matches the units of getTotalCpuTime.
        long appCpuTime = Long.parseLong(cpuInfos[13])
                + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15])
                + Long.parseLong(cpuInfos[16]);
        return appCpuTime;
    }

    /**
     * Returns the default display size, which onCreate copies into CropImageUtil.
     */
    Point getScreenPoint()
    {
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // widthPixels and heightPixels are already in pixels.
        int screenWidth = dm.widthPixels;    //窗口宽度

        int screenHeight = dm.heightPixels;  //窗口高度
        Point pt = new Point();
        pt.x = screenWidth;
        pt.y = screenHeight;
        return pt;
    }
    /**
     * Only logs the decor view's visible frame. Unity gets nothing back.
     */
    public void getVisibleRect()
    {
        try {
            Rect rect= new Rect();
            //获取View可见区域
            Window window = getWindow();
            View view = window.getDecorView();
            view.getWindowVisibleDisplayFrame(rect);
            Log.e(UNITYLOGTAG, "ResetLandscape visible: L: " + rect.left + " T: " + rect.top + " R: " + rect.right+" B: " + rect.bottom);
        }
        catch (Exception e)
        {
            Log.e(UNITYLOGTAG, "getVisibleRect Exception");
            e.printStackTrace();
        }
    }
    public void initLogOutType(String s)
    {
        // s must be a decimal integer string; parseInt throws otherwise and the log type is left
        // unchanged.
        int logType = Integer.parseInt(s);
        LogUtils.setLogOutputType(logType);
        LogUtils.logError("initLogOutType", "logType:" + s);
    }
    public int obtainWifiInfo() {
        Context context = getApplicationContext();
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        int stenth = 0;
        try
        {
            // A null BSSID means no Wi-Fi connection, so the result stays 0.
            if(info.getBSSID()!=null)
            {
                int wifi = info.getRssi();
                // Maps RSSI into 4 levels, 0 to 3. An RSSI of -55 dBm or stronger gives 3, and
                // -100 dBm or weaker gives 0.
                stenth = WifiManager.calculateSignalLevel(wifi, 4);
                LogUtils.logError("wifi obtainWifiInfo", "stenth: " + stenth);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return stenth;
    }
    public void obtainPhoneInfo()
    {
        Context context = getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each call registers a new listener. The level is stored asynchronously in phoneSignal,
        // so GetPhoneSignalLevel only sees it after the first callback.
        telephonyManager.listen(new PhoneStateListener()
        {
             @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength)
             {
                 super.onSignalStrengthsChanged(signalStrength);
                 // SignalStrength.getLevel exists from API 23. Earlier versions compute the level
                 // through NetWorkSignalStrenth.
                 if (Build.VERSION.SDK_INT >= 23)
                 {
                     phoneSignal = signalStrength.getLevel();
                 }
                 else
                 {
                     NetWorkSignalStrenth mSignalStrength = new NetWorkSignalStrenth(signalStrength);
                     phoneSignal = mSignalStrength.getLevel();
                 }
             }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    public int GetPhoneSignalLevel()
    {
        LogUtils.logError("GetPhoneSignalLevel","level: " +phoneSignal);
        // Returns the cached value and never queries the radio itself.
        return phoneSignal;
    }
    public void InitTelcoInfo(String control, String method)
    {
        SimHelper.initTelcoList();
        int simCount = SimHelper.getSimCount(UnityMainActivity.this);
        String telcoName = "";
        String simName = "";
        // Names for each SIM slot are joined with "-". For example, two slots named A and B give
        // "A-B". Unity receives the joined string even when no names were found.
        for(int k = 0; k < simCount; k++) {
            simName = SimHelper.getTelcoName(UnityMainActivity.this,k);
            if (simName != "") {
                if(k>0) telcoName += "-";
                telcoName += simName;
            }
        }
        UnityHandleCallEvent(control,method,telcoName);
    }
    public void DealBluePayBySendSMS(String phoneNumber, String content)
    {
        LogUtils.logError("UnityMainActivity", "OpenSms number:" + phoneNumber
                + " content:" + content);
        try
        {
            // Opens an SMS composer with the number and text filled in; the user still sends the
            // message.
            Intent  sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", phoneNumber);
            sendIntent.putExtra("sms_body", content);
            // resolveActivity checks that an app handles the mms-sms type. If none does, the smsto
            // URI is offered through a chooser.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                LogUtils.logError("UnityMainActivity", " vnd.android-dir/mms-sms");
                startActivity(sendIntent);
            }
            else
            {
                LogUtils.logError("UnityMainActivity", " smsto sms_body");
                // 没有注册默认短信程序
                Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + phoneNumber));
                i.putExtra("sms_body", content);
                startActivity(Intent.createChooser(i, "select sms app"));
            }

        }
        catch (Exception e)
        {
            // Any failure to open a composer is only logged, and Unity is not told.
            LogUtils.logError("UnityMainActivity", "OpenSms:" + e);
        }
    }


}
