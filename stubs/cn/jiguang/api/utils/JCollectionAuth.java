// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jiguang.api.utils;

import android.content.Context;

/**
 * The user's consent to data collection, as the privacy screen gives it. Kept where a test can read it.
 */
public class JCollectionAuth {
    public static boolean auth;

    public static void setAuth(Context context, boolean auth) {
        JCollectionAuth.auth = auth;
    }
}
