/*
 * Static helpers for file handling in an Android app: resolving cache and external-storage paths,
 * copying files byte for byte or with a change of text encoding, copying and deleting directory
 * trees, moving by rename, and wiping WebView data. The methods share no mutable state. The copy
 * and move methods create missing parent or target directories before writing. Directory copying
 * calls the byte copy for each file and turns its RuntimeException into a false result. The
 * WebView reset ends with a private recursive delete of the webview folders under the app's cache
 * and files directories. Several methods report failure only through log calls.
 */
package com.cf40.research.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 *
 * 文件操作工具类
 *
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /** APP固定目录名 */
    public static final String APP_NAME = "DrivingFatigue";


    /**
     * 获取应用缓存路径（通用）
     * 外置存储未挂载时使用内部缓存目录
     */
    public static String getCachePath(Context context) {
        // Falls back to the app's internal cache directory only when external storage is not
        // mounted. Either way a fixed subfolder path ending in a slash is appended, and no
        // directory is created here, so callers must create it before writing.
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = Environment.getExternalStorageDirectory();
        } else {
            cacheDir = context.getCacheDir();
        }
        String path = cacheDir.toString() + "/HZ_MOBILE_BANK_CACHE/FINACIAL/";
        Log.e("FileUtil", "缓存路径：" + path);
        return path;
    }

    /**
     * 获取应用缓存文件（文件名取自URL最后一段）
     * 存储到SD卡缓存目录，SD卡不可用时返回null
     */
    public static File getCacheFile(String pathUrl) {
        // Stays null, and is returned as null, when external storage isn't mounted or resolving
        // the canonical root path throws IOException, so callers must check for null.
        File cacheFile = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File rootFile = Environment.getExternalStorageDirectory();
                // 从URL中截取文件名
                String fileName = getFileName(pathUrl);
                // 缓存目录路径
                String cacheDirPath = rootFile.getCanonicalPath() + AsynImageLoader.CACHE_DIR;
                // A failed mkdirs is only logged; the File is still returned, so a later write
                // into it fails instead of this call.
                File cacheDir = new File(cacheDirPath);
                // 创建缓存目录（失败则提示）
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    Log.w(TAG, "创建缓存目录失败：" + cacheDir.getAbsolutePath());
                }
                cacheFile = new File(cacheDir, fileName);
            }
        } catch (IOException e) {
            Log.e(TAG, "获取缓存文件失败", e);
            e.printStackTrace();
        }
        return cacheFile;
    }

    /**
     * 从URL中截取文件名（切割最后一个"/"后的内容）
     * 空值防护：防止url为null或空
     */
    public static String getFileName(String pathUrl) {
        // Returns an empty string rather than null, so the result can be used without a null
        // check.
        if (pathUrl == null || pathUrl.isEmpty()) {
            return "";
        }
        int separatorIndex = pathUrl.lastIndexOf("/");
        // Everything after the last slash is kept. For example "img/a.png" gives "a.png",
        // "img/a.png?x=1" gives "a.png?x=1", "img/" gives an empty name, and a string with no
        // slash comes back unchanged.
        String fileName = separatorIndex != -1 ? pathUrl.substring(separatorIndex + 1) : pathUrl;
        return fileName;
    }

    /**
     * 获取SD卡根路径
     * SD卡未挂载时返回null
     */
    public final static String getSDCardRootPath() {
        String state = Environment.getExternalStorageState();
        // Any state other than mounted, including mounted read-only, yields null.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.w(TAG, "SD卡未挂载，无法获取根路径");
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * 文件复制（路径字符串版本）
     * @param sourcePath 源文件路径
     * @param targetPath 目标文件路径
     */
    public final static void copyFile(String sourcePath, String targetPath) {
        // A null path string makes the File constructor throw NullPointerException before any copy
        // starts.
        copyFile(new File(sourcePath), new File(targetPath));
    }

    /**
     * 文件复制（File对象版本）
     * 目标文件所在目录不存在时先创建
     * @param source 源文件
     * @param target 目标文件
     * @throws RuntimeException 读取或写入失败时，调用方据此得知复制未完成
     */
    public final static void copyFile(File source, File target) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // A missing source only logs and returns, so no exception reaches the caller and the
            // target is left untouched.
            if (!source.exists()) {
                Log.e(TAG, "源文件不存在：" + source.getAbsolutePath());
                return;
            }
            // 确保目标文件所在目录存在
            File targetParent = target.getParentFile();
            // The mkdirs result is ignored; if the parent still can't be created, opening the
            // output stream throws and the copy fails with a RuntimeException.
            if (targetParent != null && !targetParent.exists()) {
                targetParent.mkdirs();
            }

            bis = new BufferedInputStream(new FileInputStream(source));
            // Opening without append mode truncates an existing target, so its content is
            // replaced.
            bos = new BufferedOutputStream(new FileOutputStream(target));
            // 定义缓冲区大小
            byte[] buffer = new byte[5 * 1024];
            int len;
            // 循环读取文件
            while ((len = bis.read(buffer)) != -1) {
                // Only the len bytes actually read are written, because the last read usually
                // fills just part of the 5 KB buffer. For example, a 12,000-byte file may arrive
                // as 5120, 5120 and 1760 bytes.
                bos.write(buffer, 0, len);
            }
            // 强制刷出缓冲区（确保所有数据写入）
            bos.flush();
            Log.d(TAG, "文件复制成功：" + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "文件复制失败", e);
            e.printStackTrace();
            // Every read, write or open failure is rethrown wrapped in a RuntimeException, so
            // callers that need to continue must catch it, as the directory copy does.
            throw new RuntimeException(e);
        } finally {
            // 释放资源
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭输入流失败", e);
            } finally {
                // The nested finally closes the output stream even when closing the input throws.
                // Close errors are only logged.
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败", e);
                }
            }
        }
    }

    /**
     * 目录复制（递归复制所有文件和子目录）
     * 空值/存在性防护：防止源目录不存在或目标目录创建失败
     * @param sourceDir 源目录
     * @param targetDir 目标目录
     * @return 是否复制成功
     */
    public static final boolean copyDirectiory(String sourceDir, String targetDir) {
        File sourceFile = new File(sourceDir);
        // A missing source, or a source that is a file, returns false before any target directory
        // is created.
        if (!sourceFile.exists() || !sourceFile.isDirectory()) {
            Log.e(TAG, "源目录不存在或不是目录：" + sourceDir);
            return false;
        }

        // 创建目标目录（已存在则跳过）
        File targetFile = new File(targetDir);
        // An existing target directory is reused, so files already in it stay and same-named files
        // are overwritten.
        if (!targetFile.exists() && !targetFile.mkdirs()) {
            Log.e(TAG, "创建目标目录失败：" + targetDir);
            return false;
        }

        File[] files = sourceFile.listFiles();
        // A null listing is treated like an empty one, so the call returns true with only the
        // target directory created.
        if (files == null || files.length == 0) {
            Log.w(TAG, "源目录为空：" + sourceDir);
            return true;
        }

        for (File file : files) {
            // Entries that are neither plain files nor directories are skipped without affecting
            // the result.
            if (file.isFile()) {
                // 复制文件：目标路径 = 目标目录 + 分隔符 + 文件名
                File targetFilePath = new File(targetFile.getAbsolutePath() + File.separator + file.getName());
                try {
                    copyFile(file, targetFilePath);
                } catch (Exception e) {
                    Log.e(TAG, "复制文件失败：" + file.getAbsolutePath(), e);
                    // The first failing file stops the loop and returns false, and whatever was
                    // copied before it stays in place.
                    return false;
                }
            } else if (file.isDirectory()) {
                // 递归复制子目录
                String subSourceDir = sourceDir + "/" + file.getName();
                String subTargetDir = targetDir + "/" + file.getName();
                // Recurses using the original string paths, so sub-paths are built with "/" rather
                // than File.separator; a failed subdirectory fails the whole copy.
                if (!copyDirectiory(subSourceDir, subTargetDir)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 文件复制（支持不同编码转换）
     * @param source 源文件
     * @param target 目标文件
     * @param encodingSrc 源文件编码
     * @param encodingTarget 目标文件编码
     * @return 是否复制成功
     */
    public static final boolean copyFile(File source, File target, String encodingSrc, String encodingTarget) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // Unlike the byte copy, this overload reports a missing source or any failure as false
            // instead of throwing.
            if (!source.exists()) {
                Log.e(TAG, "源文件不存在：" + source.getAbsolutePath());
                return false;
            }
            File targetParent = target.getParentFile();
            if (targetParent != null && !targetParent.exists()) {
                targetParent.mkdirs();
            }

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), encodingSrc));
            // The target is opened and truncated before its charset name is checked, so an
            // unsupported target encoding returns false only after the target has been emptied.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), encodingTarget));

            char[] buffer = new char[5 * 1024];
            int len;
            // This counts chars, not bytes, and also serves as the write offset into the growing
            // buffer.
            int totalBytes = 0;
            // 读取全部字符到缓冲区
            while ((len = reader.read(buffer, totalBytes, buffer.length - totalBytes)) > 0) {
                totalBytes += len;
                if (totalBytes >= buffer.length) {
                    // 扩容缓冲区
                    char[] newBuffer = new char[buffer.length * 2];
                    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    buffer = newBuffer;
                }
            }
            // A single write emits exactly the totalBytes chars that were read, re-encoded with
            // the target charset.
            writer.write(buffer, 0, totalBytes);
            writer.flush();

            Log.d(TAG, "文件编码转换复制成功：" + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "文件编码转换复制失败", e);
            e.printStackTrace();
        } finally {
            // 统一释放资源
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭字符输入流失败", e);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "关闭字符输出流失败", e);
                }
            }
        }
        // Reached only after a caught exception, because the success path returns inside the try.
        return false;
    }

    /**
     * 递归删除文件/目录
     * 空值/存在性防护：路径为空或不存在时直接返回
     * @param fileName 文件/目录路径
     */
    public static final void del(String fileName) {
        // A null or empty path and a missing file are both treated as nothing to do and are only
        // logged.
        if (fileName == null || fileName.isEmpty()) {
            Log.w(TAG, "删除路径为空，无需处理");
            return;
        }

        File sFile = new File(fileName);
        if (!sFile.exists()) {
            Log.w(TAG, "文件/目录不存在：" + fileName);
            return;
        }

        // 递归删除子文件/目录（目录需先删子内容再删自身）
        if (sFile.isDirectory()) {
            // Directories must be emptied first because File.delete removes only empty
            // directories, so subdirectories are emptied by the recursive call before their own
            // delete is tried.
            File[] childFiles = sFile.listFiles();
            if (childFiles != null) {
                for (File childFile : childFiles) {
                    if (childFile.isDirectory()) {
                        del(childFile.getAbsolutePath());
                    }
                    // 删除当前文件/目录
                    if (!childFile.delete()) {
                        Log.w(TAG, "删除文件失败：" + childFile.getAbsolutePath());
                    }
                }
            }
        }

        // 删除目标自身
        boolean deleteResult = sFile.delete();
        // Failure, for example when a child could not be removed, is only logged; callers get no
        // result to check.
        if (deleteResult) {
            Log.d(TAG, "删除成功：" + fileName);
        } else {
            Log.e(TAG, "删除失败：" + fileName);
        }
    }

    /**
     * 文件/目录移动  ,是对同一设备上的文件或文件夹重命名。
     * 空值/存在性防护：防止源文件/目录不存在
     * @param srcFileName 源路径
     * @param destFileName 目标路径
     * @return 是否移动成功
     */
    public static final boolean Move(String srcFileName, String destFileName) {
        // Only null is rejected here; an empty string goes on to the existence check.
        if (srcFileName == null || destFileName == null) {
            Log.e(TAG, "源路径/目标路径为空，移动失败");
            return false;
        }

        File srcFile = new File(srcFileName);
        if (!srcFile.exists()) {
            Log.e(TAG, "源文件/目录不存在：" + srcFileName);
            return false;
        }

        // 确保目标目录存在
        File destFile = new File(destFileName);
        File destParent = destFile.getParentFile();
        if (destParent != null && !destParent.exists()) {
            // The mkdirs result is ignored; if the parent can't be created, the rename below
            // returns false.
            destParent.mkdirs();
        }

        // 执行重命名（底层为移动）
        boolean moveResult = srcFile.renameTo(new File(destFileName));
        if (moveResult) {
            Log.d(TAG, "移动成功：" + srcFileName + " -> " + destFileName);
        } else {
            Log.e(TAG, "移动失败：" + srcFileName + " -> " + destFileName);
        }
        return moveResult;
    }


    /**
     * 清除WebView所有缓存（包括文件+配置）
     * @param context 上下文（用于获取缓存路径）
     * @param webView  WebView对象
     */
    public static void clearWebViewCache(Context context, WebView webView) {
        // Null arguments make this a silent no-op with no log entry.
        if (webView == null || context == null) {
            return;
        }
        // 1. 清除WebView内存缓存和磁盘缓存
        webView.clearCache(true);
        webView.clearHistory(); // 清除浏览记录
        webView.clearFormData(); // 清除自动填充数据
        webView.clearSslPreferences(); // 清除SSL数据


        // 2. 清除Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // With a null callback the removal is not awaited; flush then persists the cookie store's
        // current state.
        cookieManager.removeAllCookies(null); // 需API21+
        cookieManager.flush(); // 需API21+

        // 3. 清除WebView的数据库存储（如localStorage）
        WebStorage webStorage = WebStorage.getInstance();
        // WebStorage is a singleton, so this clears web storage for every WebView in the app, not
        // only the one passed in.
        webStorage.deleteAllData();

        // 4. 手动删除WebView缓存目录
        clearWebViewCacheFiles(context);

        // 5. 重置WebView缓存模式为默认
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

        Logs.d(TAG, "WebView缓存已彻底清空");
    }

    /**
     * 手动删除WebView缓存文件
     */
    private static void clearWebViewCacheFiles(Context context) {
        // One try wraps all three steps, so an exception in an earlier step skips the later ones.
        // Errors are logged, not rethrown.
        try {
            // 1. 删除内部存储的WebView缓存目录
            File internalCacheDir = new File(context.getCacheDir(), "webview");
            deleteFileOrDir(internalCacheDir);

            // 2. 删除外部存储的WebView缓存目录（如果有）
            File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir can return null when shared storage isn't available, hence the
            // check.
            if (externalCacheDir != null) {
                File externalWebViewDir = new File(externalCacheDir, "webview");
                deleteFileOrDir(externalWebViewDir);
            }

            // 3. 删除应用专属目录下的WebView相关文件（API29+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File appSpecificDir = context.getExternalFilesDir(null);
                if (appSpecificDir != null) {
                    File webViewDir = new File(appSpecificDir, "webview");
                    deleteFileOrDir(webViewDir);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "删除WebView缓存文件失败", e);
        }
    }

    /**
     * 递归删除文件或目录
     */
    private static void deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Depth first: children go before the directory itself. A failed delete is logged, and the
        // walk continues with the next sibling.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFileOrDir(child);
                }
            }
        }

        // 删除文件或空目录
        boolean deleted = file.delete();
        if (!deleted) {
            Log.w(TAG, "删除文件失败：" + file.getAbsolutePath());
        }
    }
}
