/*
 * Gives web pages native versions of browser features. JavaScript alert, confirm and prompt become
 * AlertDialogs, and console messages go to Logcat. Full-screen video is moved into a container in
 * the activity layout, and file inputs are handed to MainActivity. The context is held weakly;
 * when it is gone, each dialog request is answered at once so the page's script does not stay
 * blocked. mCustomView and mCustomViewCallback are set together by onShowCustomView and cleared
 * together by onHideCustomView. Their presence is what inCustomView reports and what blocks a
 * second full-screen view.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cf40.research.android.R;
import com.cf40.research.android.activity.MainActivity;

import java.lang.ref.WeakReference;

public class MyWebChromeClient extends WebChromeClient {
    private static final String DIALOG_TITLE = "提示";
    /**
     * The key listeners drop this key while a dialog is open.
     */
    private static final int KEY_CODE_FILTER = KeyEvent.KEYCODE_SEARCH;

    // 用于管理全屏视图的成员变量
    private View mCustomView; // 全屏状态的容器视图
    private WebChromeClient.CustomViewCallback mCustomViewCallback; // 全屏回调，用于退出全屏
    /**
     * A weak reference, so this client does not keep the activity alive; each use checks for a
     * missing or non-activity context first.
     */
    private final WeakReference<Context> mContextRef;

    /**
     * 构造函数，通过弱引用持有 Context 以避免内存泄漏
     */
    public MyWebChromeClient(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
            boolean isUserGesture, Message resultMsg) {
        // Defers to the base class, which creates no new window, so window-opening requests do not
        // produce a new view here.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    /**
     * 处理 JavaScript 控制台消息输出，用于调试 H5 页面
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

        // 根据 JS 日志级别输出不同样式的 Log
        switch (level) {
            case ERROR:
                Log.e("JS-LOG", String.format("[JS-ERROR] %s (行号：%d, 来源：%s)", message, lineNumber, sourceId));
                break;
            case WARNING:
                Log.w("JS-LOG", String.format("[JS-WARN] %s (行号：%d, 来源：%s)", message, lineNumber, sourceId));
                break;
            default:
                Log.d("JS-LOG", String.format("[JS-LOG] %s (行号：%d, 来源：%s)", message, lineNumber, sourceId));
                break;
        }
        // After logging, the base class result is still returned, so the message is handled as it
        // would be by default.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Context context = mContextRef.get();
        if (context == null) {
            // Confirming lets the page's alert() return even though nothing is shown.
            result.confirm();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(DIALOG_TITLE)
                .setMessage(message)
                .setPositiveButton("确定", null);

        // 拦截用户不合法的按键
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            // Returning true swallows the search key while the dialog is open; every other key is
            // left to its normal handling.
            if (keyCode == KEY_CODE_FILTER) {
                return true;
            }
            return false;
        });
        // Not cancelable, so back and touches outside cannot close it; only the button does.
        builder.setCancelable(false);
        builder.create().show();
        // The alert is confirmed at once, not when OK is tapped, so the page's script carries on
        // while the dialog is still on screen.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    // 处理Javascript的对话框
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Context context = mContextRef.get();
        if (context == null) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancel is a neutral rather than a negative button. Both buttons answer the JsResult, so
        // the page's confirm() returns true or false.
        builder.setTitle(DIALOG_TITLE)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> result.confirm())
                .setNeutralButton("取消", (dialog, which) -> result.cancel());
        // Dismissing with back also answers the result, as a cancel, so confirm() is not left
        // waiting.
        builder.setOnCancelListener(dialog -> result.cancel());
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KEY_CODE_FILTER) {
                return true;
            }
            return false;
        });
        builder.create().show();
        return true;
    }

    /*
     * 拦截JS的输入对话框
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Context context = mContextRef.get();
        if (context == null) {
            result.cancel();
            return true;
        }

        // A single-line field prefilled with the page's default value. Its text at the moment OK
        // is tapped becomes the return value of prompt().
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(defaultValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(DIALOG_TITLE)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> result.confirm(editText.getText().toString()))
                .setNeutralButton("取消", (dialog, which) -> result.cancel());
        // Back or cancel counts as "cancel", as in onJsConfirm, so the page's prompt() returns.
        builder.setOnCancelListener(dialog -> result.cancel());
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KEY_CODE_FILTER) {
                return true;
            }
            return false;
        });
        builder.create().show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    // ========== 全屏视频支持相关方法 ==========

    /**
     * 显示全屏自定义视图
     * 由 WebChromeClient 在 H5 请求全屏时调用
     *
     * @param view    全屏视图
     * @param callback 退出全屏的回调
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Log.d("MyWebChromeClient", "onShowCustomView, view=" + view);
        // A request that arrives while one view is already shown is refused by telling its
        // callback to hide at once; the current view stays.
        if (mCustomView != null) {
            Log.w("MyWebChromeClient", "已有全屏视图，隐藏旧的");
            callback.onCustomViewHidden();
            return;
        }

        // Both references are stored before the container lookup. So even when the container is
        // missing, or the context is not an activity, inCustomView reports true and a later
        // onHideCustomView clears it.
        mCustomView = view;
        mCustomViewCallback = callback;

        Context context = mContextRef.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // 获取全屏容器
            FrameLayout fullscreenContainer = activity.findViewById(R.id.fullscreen_container);
            // If the layout has no such container, the view is kept but never attached and system
            // UI stays as it is.
            if (fullscreenContainer == null) {
                Log.e("MyWebChromeClient", "全屏容器为 null，请检查布局 ID");
                return;
            }

            // 显示全屏容器并添加视图
            fullscreenContainer.setVisibility(View.VISIBLE);
            // MATCH_PARENT in both directions makes the video cover the whole container.
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // 隐藏系统 UI，实现沉浸式全屏
            hideSystemUI(activity);

            Log.d("MyWebChromeClient", "全屏视图已添加到容器");
        }
    }

    /**
     * 隐藏全屏自定义视图
     * 由 WebChromeClient 在 H5 退出全屏时调用
     */
    @Override
    public void onHideCustomView() {
        Log.d("MyWebChromeClient", "onHideCustomView");

        // With no view shown there is nothing to undo, so extra hide calls have no effect.
        if (mCustomView == null) {
            return;
        }

        Context context = mContextRef.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            // 隐藏全屏容器并移除视图
            FrameLayout fullscreenContainer = activity.findViewById(R.id.fullscreen_container);
            // System UI is restored only if the container is found; the references below are
            // cleared either way.
            if (fullscreenContainer != null) {
                fullscreenContainer.setVisibility(View.GONE);
                fullscreenContainer.removeView(mCustomView);
                showSystemUI(activity);
                Log.d("MyWebChromeClient", "全屏视图已移除");
            }
        }

        // 通知系统全屏已退出
        if (mCustomViewCallback != null) {
            // Tells WebView that full screen has ended, so the page leaves its full-screen state.
            mCustomViewCallback.onCustomViewHidden();
        }

        // 清理引用
        mCustomView = null;
        mCustomViewCallback = null;
    }

    /**
     * 隐藏系统 UI，实现沉浸式全屏体验
     * 隐藏状态栏、导航栏等系统 UI 元素
     */
    private void hideSystemUI(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without leaving this mode. The
        // LAYOUT flags lay content out as if the bars were absent, so it does not jump when they
        // reappear.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    /**
     * 显示系统 UI，退出全屏后恢复
     */
    private void showSystemUI(Activity activity) {
        // Keeps the layout flags set by hideSystemUI but drops the hide flags, so the bars return
        // while the layout does not change.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * 判断当前是否处于全屏状态
     *
     * @return true 表示全屏中，false 表示普通状态
     */
    public boolean inCustomView() {
        return mCustomView != null;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        Context context = mContextRef.get();
        // With no activity to show a chooser, the request is answered with null (no files) and
        // reported as not handled.
        if (context == null || !(context instanceof Activity)) {
            filePathCallback.onReceiveValue(null);
            return false;
        }

        Activity activity = (Activity) context;
        Intent intent = fileChooserParams.createIntent();

        // 委托给Activity处理，包含权限检查
        ((MainActivity) activity).showFileChooserWithPermissionCheck(filePathCallback, intent);
        return true;
    }

}
