/*
 * Reads per-slot SIM data (phone number, subscriber ID, operator name, SIM state and network type)
 * on single- and dual-SIM devices. On slot 0, when the reflective getSimCount reports at most one
 * SIM, most getters call TelephonyManager directly. Otherwise they first check
 * getSimStateByslotId, turn the slot into a subscription id with getSubidBySlotId, and call the
 * same-named TelephonyManager method reflectively through getSimByMethod, which turns any failure
 * into null. getTelcoName looks up the first five characters of a subscriber ID in a static table
 * that is filled lazily. getCurrentNetwork matches the active mobile connection's subtype against
 * each slot's network type.
 */
package com.garsania.paysdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimHelper {
    /**
     * TelephonyManager method names looked up by reflection in getSimByMethod; each must match a
     * public method name exactly, or the lookup fails and the caller gets null.
     */
    private static final String SIM_LINE_NUMBER = "getLine1Number";
    private static final String SIM_IMEI = "getImei";
    private static final String SIM_NETWORK_TYPE = "getNetworkType";
    private static final String SIM_OPERATOR_NAME = "getSimOperatorName";
    private static final String SIM_STATE = "getSimState";
    private static final String SIM_SUBSCRIBER_ID = "getSubscriberId";
    private static final String SIM_OPERATOR = "getSimOperator";
    private static final String SIM_SERIAL_NUMBER = "getSimSerialNumber";
    /**
     * Slot indexes; slot 0 is the only one that can take the direct single-SIM path in the
     * getters.
     */
    private static final int SLOT_MAIN_ID = 0;
    private static final int SLOT_ASSISTANT_ID = 1;
    private static final String SIM_COUNT = "getSimCount";
    /**
     * Raw map from a five-character subscriber-ID prefix to a two-element String array {region
     * label, telco label}. getTelcoName fills it on first use when it is empty, and it is shared
     * by every caller.
     */
    private static Map m_telcoList = new HashMap();

    private static final String TAG = SimHelper.class.getSimpleName();


    /**
     * Result holder for getCurrentNetwork; all three fields stay null unless the active mobile
     * connection is matched to a SIM slot.
     */
    public static class CurrentNetwork {
        public String whichSim;
        public String netWorkName;
        public String operateName;
    }

    /**
     * Calls the no-argument getSimCount reflectively; a missing method or failed call gives null,
     * which is reported as 0, so the getters' "count <= 1" checks also take the single-SIM path in
     * that case.
     */
    public static int getSimCount(Context mctx) {
        Object mcount = getSimByMethod(mctx, SIM_COUNT);
        int result = 0;
        if (mcount == null) {
            result = 0;
        } else {
            result = (Integer) mcount;
        }
        return result;
    }

    public static void initTelcoList() {
        // Clearing first means a repeated call rebuilds the table rather than adding to it.
        m_telcoList.clear();
        m_telcoList.put("52005", new String[]{"TH", "DATC_BLUE"});
        m_telcoList.put("52018", new String[]{"TH", "DATC_BLUE"});
        m_telcoList.put("52001", new String[]{"TH", "AIS_BLUE"});
        m_telcoList.put("52003", new String[]{"TH", "AIS_BLUE"});
        m_telcoList.put("52023", new String[]{"TH", "AIS_BLUE"});
        m_telcoList.put("52004", new String[]{"TH", "TRUE_BLUE"});
        m_telcoList.put("52025", new String[]{"TH", "TRUE_BLUE"});
        m_telcoList.put("52099", new String[]{"TH", "TRUE_BLUE"});
        m_telcoList.put("52000", new String[]{"TH", "TRUE_BLUE"});
        m_telcoList.put("52002", new String[]{"TH", "TRUE_BLUE"});
        // The extra prefixes are added only when LogUtils reports a non-release build, so a
        // release build never resolves them.
        if (!LogUtils.IsReleaseType()) {
            m_telcoList.put("46000", new String[]{"CN", "DATC_BLUE"});
            m_telcoList.put("46002", new String[]{"CN", "DATC_BLUE"});
            m_telcoList.put("46007", new String[]{"CN", "DATC_BLUE"});
            m_telcoList.put("46020", new String[]{"CN", "DATC_BLUE"});
            m_telcoList.put("45412", new String[]{"CN", "DATC_BLUE"});

            m_telcoList.put("46003", new String[]{"CN", "AIS_BLUE"});
            m_telcoList.put("46004", new String[]{"CN", "AIS_BLUE"});
            m_telcoList.put("46005", new String[]{"CN", "AIS_BLUE"});
            m_telcoList.put("46011", new String[]{"CN", "AIS_BLUE"});

            m_telcoList.put("46001", new String[]{"CN", "TRUE_BLUE"});
            m_telcoList.put("46006", new String[]{"CN", "TRUE_BLUE"});
            m_telcoList.put("46009", new String[]{"CN", "TRUE_BLUE"});
        }
    }

    /**
     * Returns the telco label for the SIM in a slot, or "" when there is no subscriber ID, no
     * table match or any exception. For example, an ID beginning "52001" gives "AIS_BLUE".
     */
    public static String getTelcoName(Context mctx, int slot_id) {

        try {
            // Lazy fill: the first call on an empty table builds it, and later calls reuse it.
            if (m_telcoList.size() <= 0)
                initTelcoList();

            String imsi = getSimSubscriberId(mctx, slot_id);
            if (imsi == null || imsi.length() == 0)
                return "";
            // An ID shorter than five characters makes substring throw, and the generic catch
            // below turns that into "".
            if (m_telcoList.containsKey(imsi.substring(0, 5))) {
                String[] telco_info = (String[]) m_telcoList.get(imsi.substring(0, 5));
                // Index 1 is the telco label; index 0, the region label, is not used here.
                return telco_info[1];
            } else {
                return "";
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * 获取电话号码
     */
    public static String getSimPhonenumber(Context mctx, int slot_id) {
        // Single-SIM path: a SecurityException or other failure here is only printed, and
        // execution falls through to the reflective per-subscription lookup below.
        if (slot_id == SLOT_MAIN_ID && getSimCount(mctx) <= 1) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mctx.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getLine1Number();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (getSimStateByslotId(mctx, slot_id)) {
            // Passes the subscription id, not the slot index, so this needs the int-argument
            // getLine1Number overload; -1 from getSubidBySlotId is passed on unchanged.
            return (String) getSimByMethod(mctx, SIM_LINE_NUMBER, SimHelper.getSubidBySlotId(mctx, slot_id));
        }
        return null;
    }

    /**
     * 获取手机IMEI
     */
    public static String getSimImei(Context mctx, int slot_id) {
        // Unlike the other getters, this passes the slot index straight through and skips the
        // SIM-state check.
        return (String) getSimByMethod(mctx, SIM_IMEI, slot_id);
    }

    /**
     * 获取SIM网络类型
     */
    public static int getSimNetworkType(Context mctx, int slot_id) {
        if (getSimStateByslotId(mctx, slot_id)) {
            // A failed reflective call gives null, which counts as unknown (0).
            Integer type = (Integer) SimHelper.getSimByMethod(mctx, SIM_NETWORK_TYPE, SimHelper.getSubidBySlotId(mctx, slot_id));
            return type == null ? 0 : type;
        }
        return 0;
    }

    /**
     * Combines getSimNetworkType with getNetworkName, so an empty slot or a failed lookup yields
     * "UNKNOWN".
     */
    public static String getSimNetworkName(Context mctx, int slot_id) {
        return getNetworkName(SimHelper.getSimNetworkType(mctx, slot_id));
    }

    /**
     * 获取运营商名字
     */
    public static String getSimOperatorName(Context mctx, int slot_id) {
        // Single-SIM path has no try/catch, so an exception from the system service reaches the
        // caller.
        if (slot_id == SLOT_MAIN_ID && getSimCount(mctx) <= 1) {
            TelephonyManager telephonyManager = (TelephonyManager) mctx.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimOperatorName();

        }
        if (getSimStateByslotId(mctx, slot_id)) {
            return (String) getSimByMethod(mctx, SIM_OPERATOR_NAME, SimHelper.getSubidBySlotId(mctx, slot_id));
        }
        return null;
    }

    /**
     * 国际移动用户识别码
     */
    public static String getSimSubscriberId(Context mctx, int slot_Id) {
        // Same order as getSimPhonenumber: direct call on a lone slot 0, with a failure falling
        // through to the reflective path. getTelcoName relies on this for its prefix.
        if (slot_Id == SLOT_MAIN_ID && getSimCount(mctx) <= 1) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mctx.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSubscriberId();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (getSimStateByslotId(mctx, slot_Id)) {
            return (String) getSimByMethod(mctx, SIM_SUBSCRIBER_ID, SimHelper.getSubidBySlotId(mctx, slot_Id));
        }
        return null;

    }

    /**
     * 检查SIM是否正常
     */
    public static boolean getSimStateByslotId(Context mctx, int slotId) {
        // A SIM counts as usable for every state except ABSENT and UNKNOWN, so states such as
        // PIN_REQUIRED still return true.
        if (slotId == SLOT_MAIN_ID && getSimCount(mctx) <= 1) {
            TelephonyManager telephonyManager = (TelephonyManager) mctx.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    return false;
                default:
                    return true;
            }
        }
        boolean result = false;
        // Multi-SIM path: getSimState(int) is called reflectively with the slot index, not a
        // subscription id. Null from a failed call leaves result false.
        Object simState = getSimByMethod(mctx, SIM_STATE, slotId);
        if (simState != null) {
            // The reflective result is boxed, so it is parsed through its string form before the
            // switch.
            int state = Integer.parseInt(simState.toString());
            switch (state) {
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    break;
                default:
                    result = true;
            }
        }
        return result;

    }

    /**
     * Invokes a public no-argument method by name on the TelephonyManager service object. Every
     * exception is printed and swallowed, so callers see null for both failure and a null return.
     */
    public static Object getSimByMethod(Context mctx, String methodName) {
        Object mobj = null;
        Object mTelephonyManager = mctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getMethod searches public methods including inherited ones, so the lookup works on
            // the service's runtime class.
            Method method = Class.forName(mTelephonyManager.getClass().getName()).getMethod(methodName);
            mobj = method.invoke(mTelephonyManager);
            if (mobj != null) {
                return mobj;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the no-argument version but for a single int parameter, which callers fill with
     * either a slot index or a subscription id depending on the method.
     */
    public static Object getSimByMethod(Context mctx, String methodName, int slot) {
        Object mobj = null;
        Object mTelephonyManager = mctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = Class.forName(mTelephonyManager.getClass().getName()).getMethod(methodName, int.class);
            mobj = method.invoke(mTelephonyManager, slot);
            if (mobj != null) {
                return mobj;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only mobile connections are matched; Wi-Fi or no connection returns an empty holder.
     */
    public static CurrentNetwork getCurrentNetwork(Context mctx) {
        CurrentNetwork currentNetwork = new CurrentNetwork();

        ConnectivityManager connectivityManager = (ConnectivityManager) mctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        TelephonyManager telephonyManager = (TelephonyManager) mctx.getSystemService(Context.TELEPHONY_SERVICE);
        Log.d(TAG, "state:" + telephonyManager.getSimState());
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int network1 = SimHelper.getSimNetworkType(mctx, 0);
            int network2 = SimHelper.getSimNetworkType(mctx, 1);
            // The active subtype is compared with each slot's network type, slot 0 first. If both
            // slots report the same type, slot 0 is chosen, and a slot whose state check fails
            // leaves the holder empty.
            if (activeNetInfo.getSubtype() == network1) {
                if (SimHelper.getSimStateByslotId(mctx, 0)) {
                    currentNetwork.netWorkName = SimHelper.getNetworkName(network1);
                    currentNetwork.operateName = getSimOperatorName(mctx, 0);
                    currentNetwork.whichSim = "卡1";
                }
            } else if (activeNetInfo.getSubtype() == network2) {
                if (SimHelper.getSimStateByslotId(mctx, 1)) {
                    currentNetwork.netWorkName = SimHelper.getNetworkName(network2);
                    currentNetwork.operateName = getSimOperatorName(mctx, 1);
                    currentNetwork.whichSim = "卡2";
                }
            }
        }

        return currentNetwork;
    }


    /**
     * Maps a slot index to a subscription id, returning -1 when no active subscription has that
     * slot or any lookup throws.
     */
    public static int getSubidBySlotId(Context mctx, int slotId) {

        try {
            // Before API 22, or without a context, this uses the hidden static
            // SubscriptionManager.getSubId(int) by reflection; a null context on newer APIs also
            // lands here.
            if (Build.VERSION.SDK_INT < 22 || mctx == null) {
                Class subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                Method getSubId = subscriptionManagerClass.getDeclaredMethod("getSubId", int.class);
                Object obj = getSubId.invoke(null, slotId);
                if (obj != null) {
                    // On API 21 the hidden method returns long[], and later it returns int[]; only
                    // the first element is used, narrowed to int.
                    if (Build.VERSION.SDK_INT == 21) {
                        long[] subId = (long[]) obj;
                        return (int) subId[0];
                    } else {
                        int[] subId = (int[]) obj;
                        return subId[0];
                    }
                } else {
                    // A null reflective result falls back to returning the slot index itself as
                    // the id.
                    return slotId;
                }
            } else {
                // API 22+: scans the active subscriptions for the one whose slot index matches.
                // For example, slot 1 holding subscription 3 returns 3.
                SubscriptionManager mSubscriptionManager = SubscriptionManager.from(mctx.getApplicationContext());
                List<android.telephony.SubscriptionInfo> mSubscriptionInfos = null;
                if (mSubscriptionManager != null)
                    mSubscriptionInfos = mSubscriptionManager.getActiveSubscriptionInfoList();

                if (mSubscriptionInfos != null) {
                    for (android.telephony.SubscriptionInfo aMSubscriptionInfo : mSubscriptionInfos) {
                        if (aMSubscriptionInfo.getSimSlotIndex() == slotId) {
                            return aMSubscriptionInfo.getSubscriptionId();
                        }
                    }
                }
            }
        } catch (SecurityException mse) {
            mse.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Collapses TelephonyManager network-type constants into "2G", "3G" or "4G"; any other value,
     * including the 0 used for unknown elsewhere in this class, gives "UNKNOWN".
     */
    static public String getNetworkName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            default:
                return "UNKNOWN";
        }
    }
}
