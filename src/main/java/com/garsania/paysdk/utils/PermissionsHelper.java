/*
 * Checks and requests Android runtime permissions on behalf of a Unity-side caller, and sends the
 * outcome back through UnityMainActivity.UnityHandleCallEvent as a control/method pair plus a
 * result string. Callers name permissions by indices into mPermissionList, joined with "|". Each
 * index maps to a runtime-permission name and an app-op name. A check uses the platform grant
 * state and, where the API level allows, the app-op mode, and reduces them to PER_ALLOW, PER_DENY
 * or PER_DENY_ANY_TIME. When a dialog is needed, the caller's control/method pair is kept in
 * instance fields until onRequestPermissionsResult answers it. Only one pending request is
 * remembered, and a new request replaces it. Init must supply the activity before any call that
 * reaches it.
 */
package com.garsania.paysdk.utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.garsania.paysdk.UnityMainActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    // 动态申请权限Code
    public static final int requestPermissionsCode = 1010;
    // 跳转设置中心Code
    public static final int requestSettingCode = 1011;

    /**
     * Result strings sent as the third argument of UnityHandleCallEvent. RUJECT_ANY_TIME means at
     * least one permission is blocked beyond what a new dialog can change.
     */
    public static final  String FAILED = "0";
    public static final  String SUCCESS = "1";
    public static final  String RUJECT_ANY_TIME = "-1";

    /**
     * Internal check levels. When RequestPermissons1 combines several permissions,
     * PER_DENY_ANY_TIME wins over PER_DENY, and PER_DENY wins over PER_ALLOW.
     */
    public static final int PER_DENY_ANY_TIME = 0;
    public static final int PER_DENY = 1;
    public static final int PER_ALLOW = 2;

    // 下标与 Permissions 枚举一一对应
    private static List<PermissionType> mPermissionList = new ArrayList<PermissionType>() {
        {
            // Each entry pairs the manifest permission used for grant checks and dialogs with the
            // app-op name used for AppOpsManager.checkOp. An index parsed from the caller's string
            // is used directly with get(). An out-of-range index throws IndexOutOfBoundsException,
            // and every shown lookup sits inside a try block.
            add(new PermissionType(Manifest.permission.READ_CALENDAR,AppOpsManager.OPSTR_READ_CALENDAR));
            add(new PermissionType(Manifest.permission.WRITE_CALENDAR,AppOpsManager.OPSTR_WRITE_CALENDAR));
            add(new PermissionType(Manifest.permission.CAMERA,AppOpsManager.OPSTR_CAMERA));
            add(new PermissionType(Manifest.permission.READ_CONTACTS,AppOpsManager.OPSTR_READ_CONTACTS));
            add(new PermissionType(Manifest.permission.WRITE_CONTACTS,AppOpsManager.OPSTR_WRITE_CONTACTS));
            add(new PermissionType(Manifest.permission.ACCESS_FINE_LOCATION,AppOpsManager.OPSTR_FINE_LOCATION));
            add(new PermissionType(Manifest.permission.ACCESS_COARSE_LOCATION,AppOpsManager.OPSTR_COARSE_LOCATION));
            add(new PermissionType(Manifest.permission.RECORD_AUDIO,AppOpsManager.OPSTR_RECORD_AUDIO));
            add(new PermissionType(Manifest.permission.READ_PHONE_STATE,AppOpsManager.OPSTR_READ_PHONE_STATE));
            add(new PermissionType(Manifest.permission.CALL_PHONE,AppOpsManager.OPSTR_CALL_PHONE));
            add(new PermissionType(Manifest.permission.READ_CALL_LOG,AppOpsManager.OPSTR_READ_CALL_LOG));
            add(new PermissionType(Manifest.permission.WRITE_CALL_LOG,AppOpsManager.OPSTR_WRITE_CALL_LOG));
            add(new PermissionType(Manifest.permission.ADD_VOICEMAIL,AppOpsManager.OPSTR_ADD_VOICEMAIL));
            add(new PermissionType(Manifest.permission.USE_SIP,AppOpsManager.OPSTR_USE_SIP));
            add(new PermissionType(Manifest.permission.PROCESS_OUTGOING_CALLS,AppOpsManager.OPSTR_PROCESS_OUTGOING_CALLS));
            add(new PermissionType(Manifest.permission.BODY_SENSORS,AppOpsManager.OPSTR_BODY_SENSORS));
            add(new PermissionType(Manifest.permission.SEND_SMS,AppOpsManager.OPSTR_SEND_SMS));
            add(new PermissionType(Manifest.permission.RECEIVE_SMS,AppOpsManager.OPSTR_RECEIVE_SMS));
            add(new PermissionType(Manifest.permission.READ_SMS,AppOpsManager.OPSTR_READ_SMS));
            add(new PermissionType(Manifest.permission.RECEIVE_WAP_PUSH,AppOpsManager.OPSTR_RECEIVE_WAP_PUSH));
            add(new PermissionType(Manifest.permission.RECEIVE_MMS,AppOpsManager.OPSTR_RECEIVE_MMS));
            add(new PermissionType(Manifest.permission.READ_EXTERNAL_STORAGE,AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE));
            add(new PermissionType(Manifest.permission.WRITE_EXTERNAL_STORAGE,AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE));
        }
    };

    /**
     * The ordinals follow the list order, so the index string for CAMERA and RECORD_AUDIO would be
     * "2|7".
     */
    public enum Permissions {
        READ_CALENDAR,
        WRITE_CALENDAR,
        CAMERA,
        READ_CONTACTS,
        WRITE_CONTACTS,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        RECORD_AUDIO,
        READ_PHONE_STATE,
        CALL_PHONE,
        READ_CALL_LOG,
        WRITE_CALL_LOG,
        ADD_VOICEMAIL,
        USE_SIP,
        PROCESS_OUTGOING_CALLS,
        BODY_SENSORS,
        SEND_SMS,
        RECEIVE_SMS,
        READ_SMS,
        RECEIVE_WAP_PUSH,
        RECEIVE_MMS,
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE,
    }

    /**
     * Holds the two lookup names for one permission; both are read by index from mPermissionList.
     */
    public static class PermissionType {
        String ManifestString;
        String AppOpsManagerString;
        PermissionType(String manifestString,String appOpsManagerString){
            ManifestString = manifestString;
            AppOpsManagerString = appOpsManagerString;
        }
    }

    /**
     * The stored target is not cleared after it is used, so it stays in effect until this method
     * is called again.
     */
    public void SetGotoSettingCallback(String control, String method) {
        mGotoSettingControl = control;
        mGotoSettingMethod = method;
    }

    /**
     * Does nothing while either part of the target is empty. Otherwise it sends an empty result
     * string, and it does so on every call, because the fields are never reset here.
     */
    public void HandleGotoSettingCallback() {
        if (mGotoSettingControl.equals("") || mGotoSettingMethod.equals(""))
            return;
        mActivity.UnityHandleCallEvent(mGotoSettingControl, mGotoSettingMethod, "");
    }

    // 外界接入

    private static PermissionsHelper mInstance = null;
    /**
     * Set by Init and used for every system service, grant check, dialog and callback.
     * checkPermissions and requestPermissions return PER_DENY_ANY_TIME while it is null.
     */
    private UnityMainActivity mActivity;

    /**
     * Target of the one pending dialog request. It is filled before checking and reset to empty
     * once an answer has been sent. onRequestPermissionsResult drops results while it is empty.
     */
    private String mRequestControl = "";
    private String mRequestMethod = "";

    private String mGotoSettingControl = "";
    private String mGotoSettingMethod = "";

    /**
     * Lazily creates one shared instance, so the activity and the pending-request fields are
     * shared by all callers.
     */
    public static PermissionsHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsHelper();
        }
        return mInstance;
    }

    public void Init(UnityMainActivity activity) {
        mActivity = activity;
    }


    /**
     * Checks every listed permission first and answers at once if all are allowed or any is
     * blocked for good. Only when some are merely missing does it fall through to the dialog path.
     * Empty input is logged and produces no callback.
     */
    public void RequestPermissons1(String indexs,String control,String method){
        if (indexs.equals("")) {
            LogUtils.logError("PermissionsHelper", "RequestPermissons indexs is empty");
            return;
        }
        mRequestControl = control;
        mRequestMethod = method;
        try {

            int ret = PER_ALLOW;


            // Splits on a literal "|" (the pipe is escaped for the regex). An empty piece, as in
            // "1||2", makes parseInt throw, and the catch below then sends no callback.
            String[] idListString = indexs.split("\\|");
            for (String idString : idListString) {
                // For example, if index 2 returns PER_DENY and index 7 returns PER_ALLOW, ret
                // stays PER_DENY. If a later index returns PER_DENY_ANY_TIME, that result replaces
                // ret and ends the loop.
                int checkResult = checkPermissions(Integer.parseInt(idString));
                if (checkResult == PER_DENY) {
                    ret = PER_DENY;
                    continue;
                } else if (checkResult == PER_DENY_ANY_TIME) {
                    ret = PER_DENY_ANY_TIME;
                    break;
                } else if (checkResult == PER_ALLOW) {
                    continue;
                } else {
                    continue;
                }
            }

            if(ret == PER_DENY_ANY_TIME){
                LogUtils.logError("PermissionsHelper", "PER_DENY_ANY_TIME");
                mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, RUJECT_ANY_TIME);
                mRequestControl = "";
                mRequestMethod = "";
            }
            else if(ret == PER_ALLOW){
                LogUtils.logError("PermissionsHelper", "PER_ALLOW");
                mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, SUCCESS);
                mRequestControl = "";
                mRequestMethod = "";
            }
            else if(ret == PER_DENY){
                // On API 23+, PER_DENY comes only from a missing grant, so requestPermissions
                // normally opens the dialog and returns PER_DENY. Its return value is dropped
                // here. The answer arrives later in onRequestPermissionsResult, using the stored
                // target.
                LogUtils.logError("PermissionsHelper", "PER_DENY");
                // 参数转发 <！ 内部权限申请要求必须在onRequestPermissionsResult 中处理回调 *！>？
                requestPermissions(indexs);
            }
        }
        catch (Exception e) {
            // No callback is sent on this path, and the stored target from above stays in place.
            e.printStackTrace();
        }
    }


    /**
     * needRequest "0" means check only. Any other value lets requestPermissions open the dialog
     * when a grant is missing. That dialog's answer is delivered asynchronously, through the
     * stored control/method.
     */
    public void RequestPermissons(String indexs,String control,String method,String needRequest){

        if (indexs.equals("")) {
            LogUtils.logError("PermissionsHelper", "RequestPermissons indexs is empty");
            return;
        }

        // 不需要申请权限 直接进行权限检查返回
        if(needRequest.equals("0")){

            // This path leaves the stored target untouched, so it does not disturb a pending
            // dialog request.
            CheckPermissons(indexs,control,method);
            return;
        }

        // 需要申请。。

        mRequestControl = control;
        mRequestMethod = method;

        // requestPermissions returns PER_DENY only after launching the dialog. That case sends
        // nothing here and leaves the target stored for onRequestPermissionsResult.
        int ret = requestPermissions(indexs);

        if(ret == PER_DENY_ANY_TIME){

            mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, RUJECT_ANY_TIME);
            mRequestControl = "";
            mRequestMethod = "";

        }else if(ret == PER_ALLOW){
            mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, SUCCESS);
            mRequestControl = "";
            mRequestMethod = "";
        }


    }

    /**
     * Classifies one permission by index. Below KitKat it returns PER_ALLOW without checking. From
     * KitKat until API 23, only the app-op mode counts. From API 23, the grant state decides, and
     * the app-op mode then tells a plain denial apart from a permanent block.
     */
    private int checkPermissions(int id) {
        LogUtils.logError("requestPermissions", "-1-(" + Integer.toString(id) + ")");

        if (mActivity == null) return PER_DENY_ANY_TIME;

        int ret = PER_ALLOW;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager aom = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);

                String permissionString = mPermissionList.get(id).AppOpsManagerString;

                int checkOP = aom.checkOp(permissionString,
                        Process.myUid(),
                        mActivity.getPackageName());

                LogUtils.logError("requestPermissions", "AppOpsManager checkOp:" + Integer.toString(checkOP));

                // Before API 23 there is no runtime dialog, so any app-op mode other than
                // MODE_ALLOWED is reported as a permanent block.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (checkOP != AppOpsManager.MODE_ALLOWED) {
                        return PER_DENY_ANY_TIME;
                    }
                } else {
                    LogUtils.logError("requestPermissions", "-2-");
                    String permission = mPermissionList.get(id).ManifestString;

                    if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.logError("requestPermissions", "-3-");
                        LogUtils.logError("requestPermissions", "-4-");

                        // Not granted and the op ignored is reported as PER_DENY_ANY_TIME. Not
                        // granted under any other op mode is PER_DENY, which a dialog may still
                        // change.
                        if (checkOP == AppOpsManager.MODE_IGNORED) {
                            return PER_DENY_ANY_TIME;
                        }
                        return PER_DENY;
                    } else {
                        LogUtils.logError("requestPermissions", "-5-");

                        // Even when the runtime permission is granted, a restricted app op still
                        // turns the result into PER_DENY_ANY_TIME.
                        if (checkOP != AppOpsManager.MODE_ALLOWED) {
                            LogUtils.logError("requestPermissions", "-6-");
                            ret = PER_DENY_ANY_TIME;
                        }

                        LogUtils.logError("requestPermissions", "-7-");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtils.logError("requestPermissions", "-9-");
        return ret;
    }

    /**
     * Below API 23 it returns PER_ALLOW without any check. From API 23, one missing grant opens
     * the system dialog and returns PER_DENY. If every permission is granted, the app-op modes
     * decide between PER_ALLOW and PER_DENY_ANY_TIME. Parsing or lookup errors give
     * PER_DENY_ANY_TIME.
     */
    public int requestPermissions(String indexs) {
        LogUtils.logError("requestPermissions", "-1-(" + indexs + ")");

        if (mActivity == null) return PER_DENY_ANY_TIME;
        int ret = PER_ALLOW;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ret = PER_DENY_ANY_TIME;
                String[] idListString = indexs.split("\\|");
                List<Integer> idList = new ArrayList<>();
                List<String> manifestList = new ArrayList<>();
                boolean isNeedRequestPermission = false;//判断是否有权限需要申请
                for (String idString : idListString) {
                    Integer id = Integer.parseInt(idString);
                    String permission = mPermissionList.get(id).ManifestString;
                    idList.add(id);
                    manifestList.add(permission);
                    LogUtils.logError("requestPermissions", "permission: " + permission);

                    int hasPermission = ContextCompat.checkSelfPermission(mActivity, permission);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.logError("requestPermissions", "the permission is deny: " + permission);
                        //添加为拒绝权限
                        isNeedRequestPermission = true;
                        ret = PER_DENY;
                    }
                }
                // The array holds every listed permission, granted or not. For example, "2|7" with
                // only CAMERA granted still asks for both, so the result arrays cover the whole
                // batch.
                String[] requestArray = new String[manifestList.size()];
                for (int i = 0; i < manifestList.size(); ++i) {
                    requestArray[i] = manifestList.get(i);
                }
                if (isNeedRequestPermission) {
                    //申请权限
                    LogUtils.logError("requestPermissions", "ActivityCompat.requestPermissions");
                    // The dialog is asynchronous. The caller gets PER_DENY right away, and the
                    // real answer goes to the activity's permission-result callback.
                    ActivityCompat.requestPermissions(mActivity, requestArray, requestPermissionsCode);
                    return PER_DENY;
                } else {
                    //不需要申请权限，表示已经全部允许
                    ret = PER_ALLOW;
                    AppOpsManager aom = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
                    int uid = Process.myUid();
                    String name = mActivity.getPackageName();
                    // Reached only when every runtime grant is present. The first op not in
                    // MODE_ALLOWED ends the loop with PER_DENY_ANY_TIME.
                    for (int i = 0; i < idList.size(); i++) {
                        Integer id = idList.get(i);
                        int permissionID = id.intValue();
                        int checkOP = aom.checkOp(mPermissionList.get(permissionID).AppOpsManagerString, uid, name);
                        LogUtils.logError("requestPermissions", "-6- checkOP:" + Integer.toString(checkOP));
                        if (checkOP != AppOpsManager.MODE_ALLOWED) {
                            ret = PER_DENY_ANY_TIME;
                            break;
                        }
                    }
                    LogUtils.logError("requestPermissions", "-8-");
                }

            } catch (Exception e) {
                LogUtils.logError("requestPermissions", e.toString());
                ret = PER_DENY_ANY_TIME;
            }
        }

        LogUtils.logError("requestPermissions", "-9-");
        return ret;
    }

    // 检查状态为 检查给定的权限列表里面是否有未授予权限
    public void CheckPermissons(String indexs,String control,String method){

        // Answers straight away with the three result strings and stores no target. A pending
        // dialog request therefore keeps its own target.
        int ret = _checkPermissons(indexs);

        if(ret == PER_ALLOW){
            mActivity.UnityHandleCallEvent(control, method, SUCCESS);
        }
        else if(ret == PER_DENY)
        {
            mActivity.UnityHandleCallEvent(control, method, FAILED);
        }
        else if(ret == PER_DENY_ANY_TIME)
        {
            mActivity.UnityHandleCallEvent(control, method, RUJECT_ANY_TIME);
        }

    }

    /**
     * Same classification as requestPermissions, but it never opens a dialog: any missing grant
     * yields PER_DENY. It returns PER_ALLOW below API 23, and PER_DENY_ANY_TIME on any exception.
     */
    private int _checkPermissons(String indexs) {

        int ret = PER_ALLOW;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ret = PER_DENY_ANY_TIME;
                String[] idListString = indexs.split("\\|");
                List<Integer> idList = new ArrayList<>();
                List<String> manifestList = new ArrayList<>();
                boolean isNeedRequestPermission = false;//判断是否有权限需要申请
                for (String idString : idListString) {
                    Integer id = Integer.parseInt(idString);
                    String permission = mPermissionList.get(id).ManifestString;
                    idList.add(id);
                    manifestList.add(permission);


                    int hasPermission = ContextCompat.checkSelfPermission(mActivity, permission);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        //添加为拒绝权限
                        isNeedRequestPermission = true;

                    }
                }
                String[] requestArray = new String[manifestList.size()];
                for (int i = 0; i < manifestList.size(); ++i) {
                    requestArray[i] = manifestList.get(i);
                }
                if (isNeedRequestPermission) {
                    return PER_DENY;
                } else {
                    //不需要申请权限，表示已经全部允许
                    ret = PER_ALLOW;
                    AppOpsManager aom = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
                    int uid = Process.myUid();
                    String name = mActivity.getPackageName();
                    for (int i = 0; i < idList.size(); i++) {
                        Integer id = idList.get(i);
                        int permissionID = id.intValue();
                        int checkOP = aom.checkOp(mPermissionList.get(permissionID).AppOpsManagerString, uid, name);
                        LogUtils.logError("requestPermissions", "-6- checkOP:" + Integer.toString(checkOP));
                        if (checkOP != AppOpsManager.MODE_ALLOWED) {
                            ret = PER_DENY_ANY_TIME;
                            break;
                        }
                    }
                    LogUtils.logError("requestPermissions", "-8-");
                }

            } catch (Exception e) {
                LogUtils.logError("requestPermissions", e.toString());
                ret = PER_DENY_ANY_TIME;
            }
        }

        LogUtils.logError("requestPermissions", "-9-");
        return ret;
    }

    /**
     * The activity's permission results must be passed here so the stored request gets its answer.
     * Only requestPermissionsCode is handled. All granted sends SUCCESS, a denial with a rationale
     * still shown sends FAILED, and a denial without one sends RUJECT_ANY_TIME.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case requestPermissionsCode:
                LogUtils.logError("requestPermissions", "onRequestPermissionsResult 1");

                // An interrupted request comes back with no results, and grants nothing.
                boolean isAllGranted = grantResults.length > 0;

                // 判断是否所有的权限都已经授予了
                for (int i = 0; i < grantResults.length; i++) {
                    LogUtils.logError("requestPermissions", "onRequestPermissionsResult 2");
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        LogUtils.logError("requestPermissions", "onRequestPermissionsResult 3");
                        isAllGranted = false;
                        break;
                    }
                }

                // Without a stored target, for example after a check-only call or an answer
                // already sent, the result is dropped.
                if (mRequestControl.equals("") || mRequestMethod.equals(""))
                    return;

                LogUtils.logError("PermissionsHelper", "handle:" + mRequestControl + " " + mRequestMethod);

                if (!isAllGranted) {
                    //**** 判断是用户拒绝还是不再提示 *****//
                    boolean isRujectAnyTime = false;
                    // A denied permission for which the rationale would not be shown is treated as
                    // "don't ask again", and one such permission makes the whole batch report
                    // RUJECT_ANY_TIME. Granted permissions in the batch are skipped.
                    for (int i = 0; i < permissions.length; i++) {
                        // The platform delivers permissions and grantResults with equal lengths,
                        // so i indexes both arrays.
                        if (grantResults[i] != PackageManager.PERMISSION_DENIED) continue;
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                            // 已拒绝权限, 但没有勾选“不再提醒”
                            isRujectAnyTime = false;
                        } else {
                            isRujectAnyTime = true;
                            break;
                        }
                    }

                    if (isRujectAnyTime) {
                        LogUtils.logError("PermissionsHelper", "handle:RUJECT_ANY_TIME");
                        mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, RUJECT_ANY_TIME);
                    } else {
                        // Also reached for an empty result. The loop then has no entries, so the
                        // flag stays false and the caller gets FAILED.
                        mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, FAILED);
                    }
                } else {

                    mActivity.UnityHandleCallEvent(mRequestControl, mRequestMethod, SUCCESS);
                }
                // Clearing the target makes any later result with the same code get dropped by the
                // emptiness check above.
                mRequestControl = "";
                mRequestMethod = "";

                break;
        }
    }
}
