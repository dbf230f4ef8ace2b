/*
 * Sets up a WebView for the app. It registers two script bridges under the global names
 * "YnetBridge" and "MsgClient", installs the page and chrome clients, and turns on JavaScript, DOM
 * and database storage while turning off file access and mixed content. It also adds a download
 * handler with two paths. For a blob: URL, it asks the page's getBlobData() for base64 data,
 * writes the file on a worker thread into the app's Documents/PDF folder and opens it. For any
 * other URL, it queues a system DownloadManager download into public Documents. Smaller helpers
 * check the network, grow storage quotas and decode a bitmap cheaply.
 */
package com.cf40.research.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cf40.research.android.R;
import com.cf40.research.android.manager.HandlerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class WebViewContance {

    /**
     * 初始化webView
     *
     * @param webView         web view
     * @param activity        activity
     * @param handlerHelper   handler帮助类
     * @return
     */
    public static YnetBridge settingWebView(WebView webView, Activity activity, HandlerHelper handlerHelper) {

        // This one instance is both exposed to scripts and given to BankWebViewClient, so the
        // client and the caller share the bridge's state.
        YnetBridge jsImpl =new YnetBridge(activity, webView, handlerHelper);
        webView.addJavascriptInterface(jsImpl, "YnetBridge");
        webView.addJavascriptInterface(new MsgClientJsImpl(webView, activity, handlerHelper), "MsgClient");
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(activity.getResources().getColor(R.color.white));

        //背景图片
        Bitmap background = readBitMap(activity, R.drawable.web_bg);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(background);
        webView.setBackgroundResource(R.drawable.web_bg);

        webView.setWebViewClient(new BankWebViewClient(activity, handlerHelper,jsImpl));
        webView.setWebChromeClient(new MyWebChromeClient(activity));

        // The two bridges can only be reached while JavaScript is on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //开启 DOM storage 功能
        webView.getSettings().setDomStorageEnabled(true);
        // 网页宽度自适应屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        //  禁用请求焦点和避免页面缩放
        webView.getSettings().setNeedInitialFocus(false);
        //跟服务器端设置的编码一致
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //设置自适应屏幕，两者合用
        webView.getSettings().setUseWideViewPort(true);

        // The files path is replaced at once by the private "cache" directory. That one directory
        // is passed as both the database and the cache path.
        String path = activity.getFilesDir().getAbsolutePath();
        // 获取缓存目录
        path = activity.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        enableLocalStorage(activity, path, path, webView);

        // 添加缩放相关设置
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        // An https page will not load http sub-resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        return jsImpl;
    }

    public static void enableLocalStorage(Activity activity, String databasePath, String cachePath, WebView webView) {
        WebSettings webSetting = webView.getSettings();
        // LOAD_DEFAULT uses cached responses as HTTP cache headers allow.
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        /*---开启 DOM storage API 功能---*/
        webSetting.setDomStorageEnabled(true);
        /*---不允许访问文件：页面和桥接都不用 file:// ---*/
        webSetting.setAllowFileAccess(false);
        /*---开启 database storage API 功能---*/
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        /*---开启定位功能---*/
        webSetting.setGeolocationEnabled(true);

        // Setting the listener here replaces any listener installed earlier on this WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 处理 blob 类型（JS 生成的 PDF）
                if (url.startsWith("blob:")) {
                    // The page must define getBlobData() and return the base64 data. The result
                    // comes back JSON-encoded, so a string arrives in quotes, and a null or
                    // undefined result arrives as "null". The "javascript:" prefix parses as a JS
                    // label and does not change the script.
                    webView.evaluateJavascript("javascript:getBlobData()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {//value是blob个base64编码场景的值，多转了一次json，所以需要去掉双引号
                            // Decoding and file writing run off the main thread; every toast goes
                            // back to the UI thread through runOnUiThread.
                            new Thread(() -> {
                                try {
                                    // "\"\"" is an empty JS string, and "null" is a missing
                                    // result; both count as no data.
                                    if (value == null || value.isEmpty() || value.equals("\"\"") || value.equals("null")) {
                                        activity.runOnUiThread(() -> Toast.makeText(activity, "PDF 数据为空", Toast.LENGTH_SHORT).show());
                                        return;
                                    }

                                    // 去掉 JSON 字符串的双引号
                                    String base64 = value.replace("\"", "");
                                    // Blob URLs rarely carry a usable name, so the name comes from
                                    // contentDisposition and mimetype, with "document.pdf" as the
                                    // last fallback.
                                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                                    // 没有文件名时使用默认文件名
                                    if (fileName == null || fileName.isEmpty()) {
                                        fileName = "document.pdf";
                                    }

                                    // 保存到文件
                                    saveBase64ToPdf(activity, base64, fileName);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.runOnUiThread(() ->
                                            Toast.makeText(activity, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show()
                                    );
                                }
                            }).start();
                        }});
                } else {
                    // 处理 http 类型的文件
                    downloadNormalFile(activity, url, contentDisposition, mimetype);
                }
            }
        });

    }

    // ---------------- 普通文件下载（http 类型） ----------------
    private static void downloadNormalFile(Context context, String url, String contentDisposition, String mimeType) {
        try {
            // Uri.parse or the Request constructor can throw on a bad URL, and the catch below
            // turns that into a toast.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);

            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // Without a guessed name the download is titled and saved as "unknown.pdf".
            if (fileName == null || fileName.isEmpty()) fileName = "unknown.pdf";

            request.setTitle(fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, fileName);
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, fileName);
            }

            // Lets the media scanner index the finished file; the system notification stays
            // visible after completion.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            } else {
                Toast.makeText(context, "下载管理器初始化失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread started for blob downloads. Base64.decode throws on malformed
     * input, and the last catch reports that.
     */
    private static void saveBase64ToPdf(Activity activity, String base64, String fileName) {
        try {
            byte[] pdfData = Base64.decode(base64, Base64.DEFAULT);
            // Input such as "" decodes to zero bytes and is reported without writing any file.
            if (pdfData.length == 0) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "PDF 数据解码失败", Toast.LENGTH_SHORT).show());
                return;
            }

            // 定义文件保存目录
            File pdfDir;
            // On Android 10 and above the folder is app-specific external storage. Before that the
            // same kind of path is built by hand, for package "pkg" giving <external
            // root>/Android/data/pkg/documents/PDF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用应用专属目录，无需权限
                pdfDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PDF");
            } else {
                // Android 9 及以下，拼接应用在外部存储下的目录
                pdfDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/documents/PDF");
            }

            // 创建目录
            if (!pdfDir.exists()) {
                // mkdirs returns false if the folder could not be made, and the save stops there.
                if (!pdfDir.mkdirs()) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "创建目录失败", Toast.LENGTH_SHORT).show());
                    return;
                }
            }

            // 创建文件对象
            File pdfFile = new File(pdfDir, fileName);
            // FileOutputStream truncates an existing file of the same name, so a repeat download
            // overwrites it.
            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                fos.write(pdfData);
                fos.flush();
            }

            // The file is opened only after the write has succeeded; the media scan is queued
            // afterwards.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "PDF 下载成功，路径：" + pdfFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                openPdfFile(activity,pdfFile);
            });
            // 刷新媒体库，让系统知道文件存在
            android.media.MediaScannerConnection.scanFile(activity,
                    new String[]{pdfFile.getAbsolutePath()},
                    new String[]{"application/pdf"},
                    (path, uri) -> Log.d("PDF_DOWNLOAD", "文件已扫描：" + path));

        } catch (FileNotFoundException e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "文件路径不存在", Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        } catch (IOException e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "文件写入失败", Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "下载异常：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        }
    }
    /**
     * On Android 7.0 and above, the authority packageName + ".fileprovider" must match a
     * FileProvider declared for the app whose paths cover the file, or getUriForFile throws.
     */
    private static void openPdfFile(Context context, File file) {
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri contentUri;

        // Android 7.0+ 必须用 FileProvider，否则崩溃
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(file);
        }

        intent.setDataAndType(contentUri, "application/pdf");
        // NEW_TASK is needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "未找到可打开 PDF 的应用", Toast.LENGTH_SHORT).show();
        }
    }


    //检查网络连接
    public static boolean isNetworkConnected(Activity ctx) {
        // Returns false for a null context or when there is no active network; otherwise it
        // returns whether that network is available.
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    //WebStorage Quota设置
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimate, so an estimated 5 MB becomes a 10 MB quota.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    // 设置app可使用的缓存大小
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the required size, so 2 MB required becomes a 4 MB quota.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }



    // View 绑定bitmap
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. inPurgeable and
        // inInputShareable have no effect from Android 5.0 on.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        try (InputStream is = context.getResources().openRawResource(resId)) {
            // decodeStream returns null for data it can't decode; an IOException while closing the
            // stream also gives null.
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
            return null;
        }
    }

}
