/*
 * Checks the device figures that UnityMainActivity reports: CPU and memory status, log switching,
 * Wi-Fi and phone signal levels, the telco name taken from the subscriber prefix, and network
 * generation names. It also checks that NetWorkSignalStrenth steps levels 0 to 4 at the same
 * thresholds as the platform. Signal strengths are built so that only the GSM part or only the
 * CDMA part carries values.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.garsania.paysdk.utils.LogUtils;
import com.garsania.paysdk.utils.SimHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Integer.MAX_VALUE is the platform's marker for a cell signal field that has no value.
     */
    private static final int UNAVAILABLE = Integer.MAX_VALUE;

    @After
    public void releaseLogLevel() {
        // The log output type is static in LogUtils, so the level 1 set in the telco test is reset
        // to the release level 0 after each test.
        LogUtils.setLogOutputType(0);
    }

    private static SignalStrength gsm(int rssi) {
        // Only the GSM rssi is set, so isGsm is true and the ASU comes from this rssi.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, UNAVAILABLE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    private static SignalStrength cdma(int dbm) {
        // Only the CDMA dBm and an ecio of -20 are set, with the GSM part left at its defaults.
        return new SignalStrength(new CellSignalStrengthCdma(dbm, -20, UNAVAILABLE, UNAVAILABLE, UNAVAILABLE), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    @Test
    public void deviceStatusSendsCpuAndMemoryFigures() {
        // Makes the pid that the activity sees equal to this JVM's own pid.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        UnityMainActivity activity = TestSupport.launch().get();

        activity.getDeviceStatus();

        // The callback carries one string of five |-separated integers: the first two must be
        // positive and all must be non-negative.
        String[] status = TestSupport.unity("AppDataReportManager(Clone)", "GetDeviceStatusCallback").get(0).split("\\|");
        assertEquals(5, status.length);
        assertTrue(Long.parseLong(status[0]) > 0);
        assertTrue(Long.parseLong(status[1]) > 0);
        for (String figure : status) {
            assertTrue(Long.parseLong(figure) >= 0);
        }
    }

    @Test
    public void logOutTypeSwitchesLoggingAndVisibleRectIsLogged() {
        UnityMainActivity activity = TestSupport.launch().get();
        activity.getVisibleRect();
        assertTrue(ShadowLog.getLogsForTag(activity.UNITYLOGTAG).stream().anyMatch(log -> log.msg.startsWith("ResetLandscape visible:")));

        activity.initLogOutType("1");
        activity.initLogOutType("0");
        // Only the switch to "1" logs under that tag, and switching back to "0" logs nothing
        // there.
        assertEquals(Arrays.asList("logType:1"), ShadowLog.getLogsForTag("initLogOutType").stream().map(log -> log.msg).toList());
    }

    @Test
    public void wifiLevelIsZeroUntilConnected() {
        UnityMainActivity activity = TestSupport.launch().get();
        // With no Wi-Fi connection info the level is 0.
        assertEquals(0, activity.obtainWifiInfo());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid("02:00:00:00:00:01").setRssi(-60).build());
        int level = activity.obtainWifiInfo();
        // An rssi of -60 must give a level between 1 and 3.
        assertTrue(level > 0 && level <= 3);
    }

    @Test
    public void phoneSignalLevelFollowsTheLastChange() {
        UnityMainActivity activity = TestSupport.launch().get();
        // This call must come before the signal strength is set, so that the later change is
        // picked up.
        activity.obtainPhoneInfo();

        SignalStrength strong = gsm(-75);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(strong);

        assertTrue(strong.getLevel() > 0);
        assertEquals(strong.getLevel(), activity.GetPhoneSignalLevel());
    }

    @Test
    public void telcoNameComesFromTheSubscriberPrefix() {
        UnityMainActivity activity = TestSupport.launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));

        // The 52001 prefix gives AIS_BLUE, while 99999 and 46000 give "" at the release log level.
        for (String subscriber : new String[]{"520011234567890", "999991234567890", "460001234567890"}) {
            sim.setSubscriberId(subscriber);
            activity.InitTelcoInfo("Net", "OnTelco");
        }
        // Outside the release log level the CN test prefixes count too.
        LogUtils.setLogOutputType(1);
        // At level 1 the subscriber is still 46000..., which now gives DATC_BLUE.
        activity.InitTelcoInfo("Net", "OnTelco");

        assertEquals(Arrays.asList("AIS_BLUE", "", "", "DATC_BLUE"), TestSupport.unity("Net", "OnTelco"));
    }

    @Test
    public void networkTypesAreGroupedByGeneration() {
        assertEquals("2G", SimHelper.getNetworkName(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3G", SimHelper.getNetworkName(TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals("4G", SimHelper.getNetworkName(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("UNKNOWN", SimHelper.getNetworkName(TelephonyManager.NETWORK_TYPE_UNKNOWN));
    }

    @Test
    public void signalLevelBelowApi23StepsLikeThePlatform() {
        // GSM ASU is (rssi + 113) / 2: 2, 4, 5, 8 and 12.
        int[] gsmRssi = {-109, -105, -103, -97, -89};
        // -101 is below the -100 step and gives 0, while -100 itself gives 1; each later value
        // sits exactly on its step.
        int[] cdmaDbm = {-101, -100, -95, -85, -75};
        for (int level = 0; level <= 4; level++) {
            assertEquals(level, new NetWorkSignalStrenth(gsm(gsmRssi[level])).getLevel());
            assertEquals(level, new NetWorkSignalStrenth(cdma(cdmaDbm[level])).getLevel());
        }
    }
}
