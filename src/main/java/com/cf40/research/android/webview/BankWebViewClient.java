/*
 * Handles navigation and load events for the app's WebView. Every link is loaded inside the same
 * view. SSL errors cancel the load, and network errors either step back or show a plain error
 * page. After each finished page, a bridge script read from the app's assets is injected after a
 * 300 ms delay. The URL of the last finished page is also written to the static
 * MainActivity.isUrlAdress.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.manager.HandlerHelper;
import com.cf40.research.android.util.Logs;

import java.io.IOException;
import java.io.InputStream;

public class BankWebViewClient extends WebViewClient {
    private Message msg;
    private Activity context;
    public static long data;
    private HandlerHelper handlerHelper;
    private String tag = "com.ynet.webview-->BankWebViewClient";
    private YnetBridge MsgJs;
    public BankWebViewClient(Activity context,
                             HandlerHelper handlerHelper, YnetBridge MsgJs) {
        this.context = context;
        this.handlerHelper = handlerHelper;
        this.MsgJs = MsgJs;
        Logs.e("shouldOverrideUrlLoading---->",
                "BankWebViewClient=======================================================");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logs.e(tag + "shouldOverrideUrlLoading", url);
        // Loading the URL into this view and returning true keeps every navigation inside this
        // WebView instead of handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {

        msg = new Message();
        msg.what = 9;
        msg.obj = "页面加载失败：SSL证书错误";
        handler.sendMessage(msg);
        // cancel() stops the load, so a page whose certificate fails is not displayed.
        handler.cancel();// 拒绝证书无效的页面
        Logs.e(tag + "onReceivedSslError", "onReceivedSslError");

    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {

        String ERROR;
        // Maps WebViewClient error constants to text the user can read; any code not listed here
        // gets the generic unknown-error message.
        switch (errorCode) {
            case ERROR_CONNECT:
                ERROR = "网络连接失败！";
                break;
            case ERROR_PROXY_AUTHENTICATION:
                ERROR = "用户代理认证失败！";
                break;
            case ERROR_HOST_LOOKUP:
                ERROR = "服务器域名解析失败！";
                break;
            case ERROR_AUTHENTICATION:
                ERROR = "用户认证失败！";
                break;
            case ERROR_TIMEOUT:
                ERROR = "网络连接超时！";
                break;
            case ERROR_BAD_URL:
                ERROR = "URL 格式错误！";
                break;
            default:
                ERROR = "未知错误！";
                break;
        }

        // When there is history, the failed page is left by going back. The error text is rendered
        // only when there is nothing to return to.
        if (view.canGoBack())
            view.goBack();
        else
            view.loadDataWithBaseURL("about:blank", "<html><head></head><body>" + ERROR + "</body></html>", "text/html", "utf-8", null);

        Logs.e(tag + "onReceivedError", "onReceivedError");

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logs.e("onPageStarted", url);
    }

    @Override
    public void onPageFinished(WebView view, String isUrlAdress) {
        super.onPageFinished(view, isUrlAdress);
        // 延迟300ms注入桥接脚本
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                injectYnetBridgeScript(context, view);
            }
        }, 300);
        // Turns automatic image loading back on if something switched it off, so images load once
        // a page has finished.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        view.requestFocus();
        // The static value holds whichever page finished last.
        MainActivity.isUrlAdress = isUrlAdress;
    }
    private static void injectYnetBridgeScript(Activity activity, WebView webView) {
        // 从assets读取JS文件
        try {
            // The whole asset is read into a buffer sized by available(), decoded as UTF-8 and
            // evaluated in the page. If the file can't be opened or read, the IOException is only
            // logged and the page runs without the script.
            InputStream is = activity.getAssets().open("ynet_bridge.js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // 将JS代码转换为字符串并注入
            String jsCode = new String(buffer, "UTF-8");
            // With a null callback, whatever the script returns is ignored.
            webView.evaluateJavascript(jsCode, null);

            Logs.e("WebViewContance", "从文件注入YnetModel脚本成功");
        } catch (IOException e) {
            Logs.e("WebViewContance", "读取JS文件失败: " + e.getMessage());
        }
    }
}
