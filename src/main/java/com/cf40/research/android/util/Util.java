package com.cf40.research.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * 读取输入流数据
     *
     * @param inStream 输入流
     * @return 字节数组
     */
    public static byte[] readInputStream(InputStream inStream) {
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        try {
            int len = 0;
            byte[] data = new byte[1024];
            // read returns -1 only at end of stream. An IOException is thrown on, not answered with
            // the bytes read so far; the stream is left open.
            while ((len = inStream.read(data)) != -1) {
                bops.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return bops.toByteArray();
    }
    /**
     * 转义JS字符串
     * @param str
     * @return
     */
    public static String escapeJsString(String str) {
        if (str == null) return "";
        // The backslash must be replaced first. Otherwise the backslashes added for quotes and
        // newlines would be doubled again.
        return str
                .replace("\\", "\\\\") // 转义反斜杠
                .replace("'", "\\'")   // 转义单引号
                .replace("\"", "\\\"") // 转义双引号
                .replace("\n", "\\n")  // 转义换行符
                .replace("\r", "\\r"); // 转义回车符
    }

    /**
     * 生成时间戳（秒）
     */
    public static String generateTimestamp() {
        // This value is in seconds since the epoch, truncated. For example, 1700000000999 ms gives
        // "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 生成32位随机字符串
     */
    public static String generateNonceStr() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // The result is 32 characters, each chosen from 62 alphanumerics.
        for (int i = 0; i < 32; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
    /**
     * 构建结果JSON对象
     * @param success 是否成功
     * @param action 操作类型
     * @param result 执行结果
     * @param code 返回码
     */
    public static JSONObject buildResultJson(boolean success, String action, String result,String code) {
        JSONObject json = new JSONObject();
        try {
            // A null result is stored by JSONObject as a removed key, so actionResult is then
            // absent.
            json.put("actionResult",result);
            json.put("success", success);
            json.put("action", action != null ? action : "");
            json.put("code", code != null ? code : "");
            
        } catch (JSONException e) {
            // 如果构建失败，返回一个简单的错误JSON
            try {
                json.put("success", false);
                json.put("action", "");
                json.put("code", "9999");
                json.put("errorMsg", "构建结果JSON失败：" + e.getMessage());
            } catch (JSONException e2) {
                return new JSONObject();
            }
        }
        return json;
    }

    /**
     * 构建结果JSON对象（带错误信息，用于失败情况）
     * @param success 是否成功
     * @param action 操作类型
     * @param result 执行结果
     * @param code 返回码
     * @param errorMsg 错误信息
     */
    public static JSONObject buildResultJson(boolean success, String action, String result,String code,String errorMsg) {
        JSONObject json = buildResultJson(success, action, result,code);
        // errorMsg is added only for failures. It is ignored when success is true.
        if (!success && errorMsg != null) {
            try {
                json.put("errorMsg", errorMsg);
            } catch (JSONException e) {
                try {
                    json.put("errorMsg", "添加错误信息失败：" + e.getMessage());
                } catch (JSONException e2) {
                    // 忽略
                }
            }
        }
        return json;
    }
}
