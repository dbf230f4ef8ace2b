/*
 * Tracks the on-screen keyboard height by measuring the visible window frame on every global
 * layout pass of the content view. It reports each accepted change to the optional Java callback
 * at once, and to the page in the WebView after a 100 ms debounce. startListening registers the
 * layout listener, stopListening removes it and drops pending posts, and release also clears the
 * held references. The page is reached through MainActivity's handler helper WebView, so the
 * activity passed in must be a MainActivity or the cast throws ClassCastException.
 */
package com.cf40.research.android.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.cf40.research.android.activity.MainActivity;

public class KeyboardHeightListener {

    private Activity activity;
    private WebView webView;
    private KeyboardHeightCallback callback;

    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private Handler handler = new Handler(Looper.getMainLooper());
    private int lastKeyboardHeight = 0;
    /**
     * Minimum change in pixels that counts as a new height; smaller jitter is ignored unless
     * visibility also flips.
     */
    private int threshold = 20;
    private boolean isKeyboardVisible = false;
    /**
     * Measured gaps at or below this many pixels count as keyboard hidden.
     */
    private int minKeyboardHeight = 100;
    private long debounceDelay = 100; // 防抖延迟 100ms

    public interface KeyboardHeightCallback {
        void onKeyboardHeightChanged(int height, boolean isVisible);
    }

    public KeyboardHeightListener(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;

        // The content view whose visible frame is measured and whose tree observer is used.
        rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setMinKeyboardHeight(int minHeight) {
        this.minKeyboardHeight = minHeight;
    }

    public void setCallback(KeyboardHeightCallback callback) {
        this.callback = callback;
    }

    public void startListening() {
        // Calling start twice replaces the old listener instead of registering two.
        if (layoutListener != null) {
            stopListening();
        }

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused across layout passes, and one Runnable instance is kept so
            // removeCallbacks can cancel an earlier pending notify.
            private final Rect rect = new Rect();
            private final Runnable notifyRunnable = new Runnable() {
                @Override
                public void run() {
                    notifyH5();
                }
            };

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(rect);

                int screenHeight = rootView.getRootView().getHeight();
                // Example: root view height 2400 with visible bottom 1500 gives 900 px of
                // keyboard; bottom 2400 gives 0.
                int keypadHeight = screenHeight - rect.bottom;

                boolean newKeyboardVisible = keypadHeight > minKeyboardHeight;

                // 防抖
                if (Math.abs(keypadHeight - lastKeyboardHeight) > threshold ||
                        newKeyboardVisible != isKeyboardVisible) {
                    // State changes only when the height moves by more than threshold or
                    // visibility flips; with threshold 20, going from 900 to 910 is ignored.
                    lastKeyboardHeight = keypadHeight;
                    isKeyboardVisible = newKeyboardVisible;

                    // Re-posting restarts the delay, so a burst of layouts yields one page
                    // notification 100 ms after the last accepted change.
                    handler.removeCallbacks(notifyRunnable);
                    handler.postDelayed(notifyRunnable, debounceDelay);

                    // 回调给外部
                    if (callback != null) {
                        // Height is reported as 0 when hidden, so a small gap below
                        // minKeyboardHeight is never passed out.
                        callback.onKeyboardHeightChanged(
                                newKeyboardVisible ? keypadHeight : 0,
                                newKeyboardVisible
                        );
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stopListening() {
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void notifyH5() {
        // The delayed run can land after release or while the activity finishes; these checks skip
        // it.
        if (webView == null || activity == null || activity.isFinishing()) {
            return;
        }

        // Fields are read when the runnable runs, not when it was posted, so the page gets the
        // latest accepted state.
        final String keyboardHeight = String.valueOf(isKeyboardVisible ? lastKeyboardHeight : 0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callH5KeyboardChange(keyboardHeight, isKeyboardVisible);
            }
        });
    }

    private void callH5KeyboardChange(String keyboardHeight, boolean visible) {
        // The page function is called only if it exists; both arguments go as quoted strings, e.g.
        // '900' and 'true'.
        String js = "if (window.YnetModel && typeof window.YnetModel.handleKeyboardChange === 'function') {" +
                "   window.YnetModel.handleKeyboardChange('" + keyboardHeight + "', '" + (visible ? "true" : "false") + "',function(result) {" +
                " console.log('回调结果：', result);" +
                " });" +
                "}";

        ((MainActivity) activity).mHandlerHelper.webView.evaluateJavascript(js, null);
    }

    public int getCurrentKeyboardHeight() {
        return isKeyboardVisible ? lastKeyboardHeight : 0;
    }

    public boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }

    /**
     * After release, a late notifyH5 returns early because activity is null.
     */
    public void release() {
        stopListening();
        activity = null;
        webView = null;
        callback = null;
    }

}
