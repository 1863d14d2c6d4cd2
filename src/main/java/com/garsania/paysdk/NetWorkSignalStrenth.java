package com.garsania.paysdk;

import android.telephony.SignalStrength;

/**
 * Signal level 0-4 below API 23, where SignalStrength has no public getLevel(): from the GSM ASU
 * when the strength is GSM (99 is unknown), else from the CDMA dBm, with the platform's steps.
 */
public class NetWorkSignalStrenth {
    /**
     * Held as given; getLevel reads it on every call and does not check it for null.
     */
    private final SignalStrength mSignalStrength;

    public NetWorkSignalStrenth(SignalStrength signalStrength) {
        mSignalStrength = signalStrength;
    }

    public int getLevel() {
        if (mSignalStrength.isGsm()) {
            int asu = mSignalStrength.getGsmSignalStrength();
            // The ASU 99 check must stay in this first test, or "unknown" would pass the 12
            // threshold and read as level 4.
            if (asu <= 2 || asu == 99) return 0;
            if (asu >= 12) return 4;
            if (asu >= 8) return 3;
            if (asu >= 5) return 2;
            return 1;
        }
        // Any strength that is not GSM is read through its CDMA dBm alone.
        int dbm = mSignalStrength.getCdmaDbm();
        if (dbm >= -75) return 4;
        if (dbm >= -85) return 3;
        if (dbm >= -95) return 2;
        if (dbm >= -100) return 1;
        return 0;
    }
}
