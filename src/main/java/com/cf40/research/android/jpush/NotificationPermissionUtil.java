/*
 * Limits the Android 13+ notification permission prompt to at most one request per week.
 * requestNotificationPermission checks the OS level, then canRequestPermission (not yet granted,
 * and over a week since the last request), records the time, and asks. The Activity's result
 * callback should pass its values to handlePermissionResult. Timestamps live in a private
 * preferences file.
 */
package com.cf40.research.android.jpush;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionUtil {
    public static final int REQUEST_CODE_POST_NOTIFICATIONS = 101;
    /**
     * 604,800,000 ms; the long literal makes the last multiplication a long one.
     */
    private static final long ONE_WEEK_MS = 7 * 24 * 60 * 60 * 1000L;
    private static final String SP_NAME = "notification_permission";
    private static final String KEY_LAST_REQUEST_TIME = "last_request_time";

    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                   == PackageManager.PERMISSION_GRANTED;
        }
        // Below Android 13 notifications need no runtime grant, so the permission counts as held
        // and no prompt is ever made.
        return true;
    }
    public static boolean canRequestPermission(Context context) {
        if (hasNotificationPermission(context)) {
            return false;  // 已授权,不需要请求
        }

        return isOverOneWeekSinceLastRequest(context);
    }
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;   // 低版本不需要此权限
        }
        if (!canRequestPermission(activity)) {
            return;   // 已授权或1周内已请求过,不再请求
        }
        // Saved before the dialog is requested, so the week-long wait starts even if the user
        // dismisses the prompt without answering.
        saveLastRequestTime(activity);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
    }
    public static boolean handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) {
            return false;
        }
        // An empty array, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;   // 用户授权了
        } else {
            return false;   // 用户拒绝了
        }
    }
    private static void saveLastRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(KEY_LAST_REQUEST_TIME, System.currentTimeMillis()).apply();
    }

    private static boolean isOverOneWeekSinceLastRequest(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        long lastRequestTime = sp.getLong(KEY_LAST_REQUEST_TIME, 0);
        // Zero means never asked; resetRequestLimit writes zero to allow an immediate new prompt.
        if (lastRequestTime == 0) {
            return true;    // 第一次请求
        }
        long now = System.currentTimeMillis();
        // Strictly greater, so a request made exactly one week ago still blocks a new one.
        return (now - lastRequestTime) > ONE_WEEK_MS;
    }

    public static void resetRequestLimit(Context context) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_REQUEST_TIME, 0).apply();
    }
}
