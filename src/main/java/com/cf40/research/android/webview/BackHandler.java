/*
 * Decides what the back key does for an activity hosting a WebView. If the WebView has history, it
 * steps back through it. Otherwise it closes the activity, except on a few top-level pages, where
 * a second press within two seconds is needed before it closes. handleBackPressed is the entry
 * point and returns whether the key was consumed. The time of the last first press on a top-level
 * page is kept between calls. The public callbacks post their WebView work to the main looper, so
 * they can be called from threads other than the UI thread.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

public class BackHandler {
    private Activity mActivity;
    private WebView mWebView;
    private boolean mBackHandledByJs = false; // 标记H5是否处理了返回键
    /**
     * Starts at zero, so the first press on a home page always shows the hint: the current time
     * minus 0 is far larger than EXIT_DELAY.
     */
    private long mLastBackPressTime = 0; // 记录上次返回键点击时间
    private static final long EXIT_DELAY = 2000; // 双击退出间隔时间（毫秒）

    public BackHandler(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * 处理返回键事件
     */
    public boolean handleBackPressed() {
        // 第一步：检查是否有WebView历史记录，没有则执行原生默认返回
        if (mWebView == null || !mWebView.canGoBack()) {
            // Every path of handleNoHistoryBack returns true, so the caller treats the key as
            // consumed even when the activity has just been finished.
            return handleNoHistoryBack(); // 无WebView历史时的处理
        }

        // 第二步：有WebView历史，交由返回处理
        askH5ForBackPermission();
        // Consumed because the WebView has already stepped back inside askH5ForBackPermission.
        return true; // 事件已拦截
    }

    /**
     * 目前不询问H5，直接执行默认返回
     */
    private void askH5ForBackPermission() {
        // Reached from handleBackPressed only after canGoBack() returned true, so
        // performDefaultBack takes its goBack branch on that path.
        performDefaultBack();
    }

    /**
     * 执行默认返回逻辑
     */
    private void performDefaultBack() {
        // History is checked again here, and the no-history branch mirrors handleNoHistoryBack, so
        // this method gives the same result whoever calls it.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // 无WebView历史时的返回逻辑
            if (isHomePage()) {
                handleDoubleClickExit();
            } else {
                mActivity.finish();
            }
        }
    }

    /**
     * 处理无WebView历史时的返回
     */
    private boolean handleNoHistoryBack() {
        if (isHomePage()) {
            return handleDoubleClickExit();
        } else {
            mActivity.finish();
            return true;
        }
    }

    /**
     * 双击退出逻辑
     */
    private boolean handleDoubleClickExit() {
        long currentTime = System.currentTimeMillis();
        // Strictly greater, so a press exactly 2000 ms later still exits. Example: a first press
        // at t=10000 stores 10000. A press at t=11500 gives 1500, which is not over 2000, so the
        // activity finishes. A press at t=12500 instead gives 2500, shows the hint again and
        // restarts the window.
        if (currentTime - mLastBackPressTime > EXIT_DELAY) {
            Toast.makeText(mActivity, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mLastBackPressTime = currentTime;
            return true;
        } else {
            mActivity.finish();
            return true;
        }
    }

    /**
     * 判断是否为H5首页
     */
    private boolean isHomePage() {
        // Without a WebView there is no URL, so it never counts as a home page and back simply
        // finishes the activity.
        if (mWebView == null) return false;
        String currentUrl = mWebView.getUrl();
        // This is a substring match, so any URL containing one of these path fragments counts as a
        // home page. That includes deeper paths and URLs with query strings.
        return currentUrl != null && (
                currentUrl.contains("/apph5/cf40/home") ||
                        currentUrl.contains("/apph5/cf40/research") ||
                        currentUrl.contains("/apph5/cf40/vip") ||
                        currentUrl.contains("/apph5/cf40/activity") ||
                        currentUrl.contains("/apph5/cf40/profile")
        );
    }

    /**
     * H5允许返回时的回调
     */
    public void onBackAllowed() {
        mBackHandledByJs = true;
        // WebView calls must run on the UI thread, so the work is posted to the main looper.
        // History is checked again when the task runs, since it may have changed after posting.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });
    }

    /**
     * H5不允许返回时的回调
     */
    public void onBackDenied() {
        mBackHandledByJs = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(mActivity, "当前操作未完成", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 在主线程执行WebView返回
     */
    public void webViewGoBack() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });
    }

    /**
     * 标记H5已处理返回
     */
    public void setBackHandled() {
        mBackHandledByJs = true;
    }


}
