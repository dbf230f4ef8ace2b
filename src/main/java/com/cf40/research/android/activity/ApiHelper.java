/*
 * Thin static wrappers that each forward their arguments to one Android framework call and return
 * its result; noOp does nothing. The private constructor means the class is never instantiated.
 */
package com.cf40.research.android.activity;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebChromeClient;

import com.cf40.research.android.application.BankApplication;
import com.cf40.research.android.view.MYWebView;

final class ApiHelper {
    private ApiHelper() {
    }

    static void noOp() {
    }

    static WebChromeClient getWebChromeClient(MYWebView webView) {
        return webView.getWebChromeClient();
    }

    /**
     * Forwards to the flags overload of registerReceiver on the application context.
     */
    static Intent registerReceiver(BankApplication bankApplication, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return bankApplication.registerReceiver(receiver, filter, flags);
    }

    static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
