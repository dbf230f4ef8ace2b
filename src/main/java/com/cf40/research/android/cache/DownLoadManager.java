/*
 * Downloads a PDF requested by a page in a WebView and reports the outcome back to that page's
 * script. handleLoadPdf reads requestUrl, fileName and token from a JSON request.
 * getFullDownloadUrl resolves relative URLs against BASE_API, which init builds from saved server
 * settings. downloadPdf then fetches the file with OkHttp on a background thread into the app's
 * Documents/PDF folder; on success the file is scanned, opened in a viewer and announced in a
 * notification. Outcomes go through callbackToJs, which calls onPdfDownloadResult in the WebView
 * and shows a toast. A separate receiver handles system DownloadManager completions that match
 * currentDownloadId.
 */
package com.cf40.research.android.cache;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.config.URLConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadManager {
    private static final String TAG = "PdfDownload";
    /**
     * Static and empty until init runs; the constructor calls init, so getFullDownloadUrl always
     * sees a built base once an instance exists.
     */
    private static String BASE_API = "";
    /**
     * Created once; later getInstance calls return it and ignore their arguments.
     */
    public static DownLoadManager instance = null;
    /**
     * Must be a MainActivity, because result paths cast it to Activity and MainActivity to post to
     * the UI thread and hide the loading indicator.
     */
    private Context mContext;
    /**
     * WebView whose script receives the onPdfDownloadResult calls.
     */
    private final WebView mWebView;
    /**
     * -1 means no tracked system download, and the receiver ignores that id.
     */
    private long currentDownloadId = -1;
    /**
     * File name the receiver looks up in the PDF folder when a tracked download succeeds.
     */
    private String currentFileName = "";
    /**
     * Non-null only between registerDownloadReceiver and unregisterDownloadReceiver.
     */
    private BroadcastReceiver downloadCompleteReceiver;

    private DownLoadManager(Context context, WebView webView)  {
        this.mContext = context;
        this.mWebView = webView;
        init();
    }

    /**
     * Only the first context and WebView are kept, so a later call with another activity still
     * gets the instance bound to the first one.
     */
    public static DownLoadManager getInstance(Context context, WebView webView) {
        if(instance == null){
            instance = new DownLoadManager(context, webView);
        }
        return instance;
    }

    public void init() {
        SharedPreferences sp = mContext.getSharedPreferences("access_path", Context.MODE_PRIVATE);
        String ip = sp.getString("ip", URLConfig.SERVER_IP);
        String port = sp.getString("port", URLConfig.SERVER_PORT);
        String serverName = sp.getString("serverName", URLConfig.PROJECT_PATH);

        if (ip.startsWith("research-server.example")) {
            BASE_API = URLConfig.HTTP_PROTOCOL + ip + ":" + port + "/" + serverName;
        } else {
            BASE_API = "http://" + ip + ":" + port + "/" + serverName;
        }
    }

    /**
     * Returns at once; parsing and the download run on background threads, and the result arrives
     * later through callbackToJs.
     */
    public void handleLoadPdf(JSONObject jsonObject, String callbackId) {
        // 启动异步下载
        new Thread(() -> {
            // 1. 解析参数
            String requestUrl = jsonObject.optString("requestUrl", "");
            String id = jsonObject.optString("id", "");
            // A missing fileName becomes document_<current millis>.pdf, so unnamed downloads get
            // distinct names unless two start in the same millisecond.
            String fileName = jsonObject.optString("fileName", "document_" + System.currentTimeMillis() + ".pdf");
            String token = jsonObject.optString("token", "");

            // Both the URL and the token are required; an empty one is reported and loading is
            // hidden without any network call.
            if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(token)) {
                callbackToJs(callbackId, false, "入参为空", "");
                ((MainActivity) mContext).hideLoading();
                return;
            }

            // 2. 拼接完整 URL
            String fullUrl = getFullDownloadUrl(requestUrl);
            Log.d(TAG, "完整下载 URL：" + fullUrl);

            // 3. 开始下载并保存PDF
            downloadPdf(fullUrl, fileName, token, callbackId);
        }).start();
    }

    private String getFullDownloadUrl(String requestUrl) {
        if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
            return requestUrl;
        } else {
            String baseUrl = BASE_API.endsWith("/") ? BASE_API : BASE_API + "/";
            if (requestUrl.startsWith("/")) {
                requestUrl = requestUrl.substring(1);
            }
            return baseUrl + requestUrl;
        }
    }

    /**
     * Runs on its own thread; each outcome below, including the catch blocks, ends with a
     * callbackToJs call and hideLoading.
     */
    private void downloadPdf(String urlStr, String fileName, String token, String callbackId) {
        new Thread(() -> {
            try {
                // 创建 OkHttpClient
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

                // The token is sent as the raw Authorization value, with no scheme prefix added
                // here.
                Request request = new Request.Builder()
                        .url(urlStr)
                        .addHeader("Authorization", token)
                        .addHeader("Accept", "application/pdf, application/octet-stream, */*")
                        .addHeader("Cache-Control", "no-cache")
                        .build();

                // The response is closed on each early-return path below.
                Response response = client.newCall(request).execute();
                // 1. 检查响应
                if (!response.isSuccessful()) {
                    // Any non-2xx status is reported as code plus reason, e.g. HTTP 404: Not
                    // Found.
                    String msg = "HTTP " + response.code() + ": " + response.message();
                    Log.e(TAG, "下载失败: " + msg);
                    response.close();
                    ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, msg, ""));
                    ((MainActivity) mContext).hideLoading();
                    return;
                }

                if (response.body() == null) {
                    response.close();
                    ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "响应体为空", ""));
                    ((MainActivity) mContext).hideLoading();
                    return;
                }

                // 2. 准备保存路径
                File pdfDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PDF");
                if (!pdfDir.exists()) {
                    if (!pdfDir.mkdirs()) {
                        response.close();
                        ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "创建目录失败", ""));
                        ((MainActivity) mContext).hideLoading();
                        return;
                    }
                }

                File pdfFile = new File(pdfDir, fileName);
                // The separator is appended so that a sibling folder such as PDF2 can't pass the
                // prefix test; a name like ../x.pdf resolves outside the folder and is rejected
                // before anything is written.
                String dirPath = pdfDir.getCanonicalPath() + File.separator;
                if (!pdfFile.getCanonicalPath().startsWith(dirPath)) {
                    response.close();
                    ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "文件名无效", ""));
                    ((MainActivity) mContext).hideLoading();
                    return;
                }
                // Even if this delete fails, FileOutputStream truncates the existing file when it
                // opens it.
                if (pdfFile.exists()) {
                    if (!pdfFile.delete()) {
                        Log.w(TAG, "无法删除已存在的文件: " + pdfFile.getAbsolutePath());
                    }
                }

                // 3. 下载文件
                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream outputStream = new FileOutputStream(pdfFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    // The length is -1 when the server sends none, which skips progress logging.
                    long contentLength = response.body().contentLength();

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // 记录下载进度
                        if (contentLength > 0) {
                            // The multiply happens in long before the divide, so large files don't
                            // overflow, and the result rounds down: 4096 of 8192 bytes logs 50%.
                            int progress = (int) (totalBytesRead * 100 / contentLength);
                            Log.d(TAG, "下载进度: " + progress + "%");
                        }
                    }
                    outputStream.flush();
                }

                // 4. 验证文件是否写入
                if (pdfFile.exists() && pdfFile.length() > 0) {
                    String filePath = pdfFile.getAbsolutePath();
                    Log.d(TAG, "文件下载成功: " + filePath + ", 大小: " + pdfFile.length() + " 字节");

                    // 5. 通知系统扫描文件，使其在文件管理器中可见
                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{filePath},
                            new String[]{"application/pdf"},
                            null
                    );
                    // 6. 自动打开PDF文件
                    openPdfFile(pdfFile);
                    // 7. 显示通知
                    createDownloadNotification(pdfFile, fileName);

                    // 8. 回调成功结果
                    ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, true, "下载成功", filePath));
                    ((MainActivity) mContext).hideLoading();
                } else {
                    ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "文件写入失败或文件为空", ""));
                    ((MainActivity) mContext).hideLoading();
                }
            } catch (SocketTimeoutException e) {
                ((MainActivity) mContext).hideLoading();
                // SocketTimeoutException extends IOException, so its catch must come first for
                // timeouts to get their own message.
                Log.e(TAG, "下载超时", e);
                ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "下载超时: " + e.getMessage(), ""));
            } catch (IOException e) {
                ((MainActivity) mContext).hideLoading();
                Log.e(TAG, "网络错误", e);
                ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "网络错误: " + e.getMessage(), ""));
            } catch (Exception e) {
                ((MainActivity) mContext).hideLoading();
                // Catches anything else, such as a FileProvider error thrown from openPdfFile, so
                // those errors still end in a callback.
                Log.e(TAG, "未知错误", e);
                ((Activity) mContext).runOnUiThread(() -> callbackToJs(callbackId, false, "下载失败: " + e.getMessage(), ""));
            }
        }).start();
    }

    /**
     * Posts a tappable notification that opens the PDF; any failure is only logged and does not
     * change the download result.
     */
    private void createDownloadNotification(File pdfFile, String fileName) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) return;

            String channelId = "pdf_download_channel";

            // Android 8.0+ 需要创建通知渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only on API 26 and later; reusing the same id means repeated
                // calls don't add new channels.
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "PDF下载",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("PDF文件下载完成通知");
                notificationManager.createNotificationChannel(channel);
            }

            // 创建打开PDF的Intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", pdfFile);
            } else {
                uri = Uri.fromFile(pdfFile);
            }

            intent.setDataAndType(uri, "application/pdf");
            // Lets the viewer read the content URI without holding its own storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // FLAG_IMMUTABLE is required from API 31; FLAG_UPDATE_CURRENT refreshes the extras of
            // a matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 创建通知
            Notification notification = new NotificationCompat.Builder(mContext, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("PDF下载完成")
                    .setContentText(fileName)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();

            // The id is the low 32 bits of the clock, so each download gets its own notification
            // instead of replacing the last one; the id may be negative, which notify accepts.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
        } catch (Exception e) {
            Log.e(TAG, "创建通知失败", e);
        }
    }

    /**
     * Posts to the UI thread itself, so it can be called from any thread. JSONObject.toString
     * yields a valid JS object literal with the message escaped, and it is passed as a format
     * argument, so % signs in the message cause no trouble.
     */
    private void callbackToJs(String callbackId, boolean isSuccess, String message, String filePath) {
        ((Activity) mContext).runOnUiThread(() -> {
            try {
                JSONObject result = new JSONObject();
                result.put("success", isSuccess);
                result.put("msg", message);
                result.put("filePath", filePath);
                result.put("callbackId", callbackId);
                String jsCode = String.format("javascript:onPdfDownloadResult(%s)", result.toString());
                // The null callback ignores the script's return value.
                mWebView.evaluateJavascript(jsCode, null);
                // 显示Toast通知
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Listens for system download completions; pair it with unregisterDownloadReceiver so the
     * receiver does not outlive its owner.
     */
    public void registerDownloadReceiver() {
        downloadCompleteReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        // Only the download tracked in currentDownloadId is handled, and -1 is
                        // excluded, so nothing runs while no id is tracked.
                        if (receivedId == currentDownloadId && receivedId != -1) {
                            DownloadManager downloadManager = (DownloadManager)
                                    mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(receivedId);
                            Cursor cursor = downloadManager.query(query);

                            // An empty cursor, where no entry exists for this id, skips straight
                            // to closing it.
                            if (cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    // Looks in the same Documents/PDF folder that downloadPdf
                                    // writes to.
                                    File pdfFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PDF");
                                    File file = new File(pdfFile, currentFileName);
                                    if (file.exists()) {
                                        openPdfFile(file);
                                    }
                                } else if (status == DownloadManager.STATUS_FAILED) {
                                    String reason = cursor.getString(
                                            cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                                    );
                                    // No callbackId is known for system downloads, so an empty one
                                    // is sent.
                                    callbackToJs("", false, "下载失败：" + reason, "");
                                }
                            }
                            cursor.close();
                        }
                    }
                };

        mContext.registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
    }

    /**
     * Clears the field after unregistering, so a second call without re-registering does nothing.
     */
    public void unregisterDownloadReceiver() {
        if (downloadCompleteReceiver != null) {
            mContext.unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
    }

    /**
     * 打开PDF文件
     */
    private void openPdfFile(File file) {
        // A missing file is skipped silently, with no toast.
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri;
        // Same rule as in the notification: API 24 and later need a content URI plus a read grant
        // for the viewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getPackageName() + ".fileprovider",
                    file
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, "application/pdf");
        // NEW_TASK is needed when starting an activity from a non-Activity context and is harmless
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Called from the download thread, so the toast is shown on the UI thread.
            ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "未找到可打开 PDF 的应用", Toast.LENGTH_SHORT).show());
        }
    }
}
