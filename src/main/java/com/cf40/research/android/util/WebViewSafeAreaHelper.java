/*
 * Helps fit web content around the system bars. setupWebViewSafeArea returns the navigation bar
 * height in pixels, or 0 when an argument is null or no navigation bar is found, and only logs the
 * status bar height. getSafeAreaCSS loads the SafeArea.html asset as text. injectSafeAreaScript
 * installs a WebViewClient that writes both bar heights into a script asset and runs it after each
 * page load.
 */
package com.cf40.research.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Android应用安全区域适配工具类
 * 用于处理WebView在底部导航栏区域显示的问题
 */
public class WebViewSafeAreaHelper {

    /**
     * 设置WebView安全区域适配
     *
     * @param activity Activity实例
     * @param webView  WebView实例
     * @return 底部安全区域高度（像素）
     */
    public static int setupWebViewSafeArea(Activity activity, WebView webView) {
        if (activity == null || webView == null) {
            return 0;
        }

        // 检测是否需要处理底部安全区域
        if (!NavigationBarHelper.hasNavigationBar(activity)) {
            return 0;
        }

        // 获取导航栏高度
        int navBarHeight = NavigationBarHelper.getNavigationBarHeight(activity);

        // 获取状态栏高度
        int statusBarHeight = NavigationBarHelper.getStatusBarHeight(activity);

        Log.d("WebViewSafeArea",
                "导航栏高度: " + navBarHeight + "px, 状态栏高度: " + statusBarHeight + "px");

        return navBarHeight;
    }

    private static void setupWebViewPadding(WebView webView, int bottomPadding) {
    }

    /**
     * 读取安全区域CSS
     */
    public static String getSafeAreaCSS(Context context) {

        String jsScript = "";


        try {
            InputStream inputStream = context.getAssets().open("SafeArea.html");
            // The buffer is sized from available() and filled by a single read; on an IOException
            // the error is logged and an empty string is returned.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            jsScript = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Logs.e("WebViewContance","读取文件失败: " + e.getMessage());
        }

        return jsScript;
    }

    private static void injectSafeAreaScript(WebView webView, int navBarHeight, int statusBarHeight) {
        // 注入安全区域脚本
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 延迟注入，避免阻塞页面加载
                String jsScript = "";
                try {
                    Context context = webView.getContext();  // 通过WebView获取Context
                    InputStream inputStream = context.getAssets().open("bottmo_backArear.js");
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();

                    jsScript = new String(buffer, "UTF-8");
                    // Every occurrence of these words is replaced, including inside longer names;
                    // with navBarHeight 126, "var h = navBarHeight;" becomes "var h = 126;".
                    jsScript = jsScript.replace("statusBarHeight", String.valueOf(statusBarHeight));
                    jsScript = jsScript.replace("navBarHeight", String.valueOf(navBarHeight));

                } catch (IOException e) {
                    Logs.e("WebViewContance","读取文件失败: " + e.getMessage());
                }
                final String finalScript = jsScript;
                // Runs 1000 ms after each page finishes loading, with an empty script too when the
                // asset could not be read.
                view.postDelayed(() -> {
                    view.evaluateJavascript(
                            finalScript,
                            null);
                }, 1000);  // 1秒延迟注入
            }
        });

    }
}
