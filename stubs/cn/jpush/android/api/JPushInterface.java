// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app tells the push SDK (debug mode, start, alias, badge, opened notifications)
 * where a test can read it; there is no push server to pass it on to.
 */
public class JPushInterface {
    public static boolean debugMode;
    public static int initCount;
    public static Context initContext;
    public static String alias;
    public static int aliasSequence;
    public static int badgeNumber;
    /** One "msgId/romType" entry per reported open. */
    public static final List<String> openedReports = new ArrayList<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initCount++;
        initContext = context;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static void reportNotificationOpened(Context context, String msgId, byte romType) {
        openedReports.add(msgId + "/" + romType);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        aliasSequence = sequence;
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        aliasSequence = sequence;
        alias = null;
    }
}
