package com.cf40.research.android.util;

import android.util.Log;

import com.cf40.research.android.config.MBankConfig;

/**
 * Log output that is only written while MBankConfig.isDebug is set.
 */
public class Logs {

    public static void e(String tag, String msg) {
        // With isDebug off nothing is written, errors included.
        if (MBankConfig.isDebug) {
            // String.valueOf makes a null msg print as "null".
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (MBankConfig.isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
