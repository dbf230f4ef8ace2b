/*
 * Builds the server root URL from protocol, host, port and project path, and maps request names to
 * service paths; getTransPath looks a name up and returns null for any name not put in the static
 * block.
 */
package com.cf40.research.android.config;

import java.util.HashMap;
import java.util.Map;

public class URLConfig {
	public static String PROJECT_PATH = "apph5/cf40/home";

	public static String SERVER_IP = "research.example";

	public static String SERVER_PORT = "";

	public static String HTTP_PROTOCOL = "https://";

	/**
	 * Concatenated once when the class initializes, so later assignments to SERVER_IP, SERVER_PORT
	 * or the other parts leave WEB_ROOT unchanged.
	 */
	public static String WEB_ROOT = HTTP_PROTOCOL + SERVER_IP + ":"
			+ SERVER_PORT + "/" + PROJECT_PATH;

	public static Map<String, String> transMap = new HashMap<String, String>();
	static {
		transMap.put("FINANCIAL_LOGIN_URL", "/service/userSign/signIn");// 登录
		transMap.put("FINANCIAL_LOGIN_PWD_RANDOM_URL",
				"/service/pubServer/getPwdRandom");// 登录随机码
		transMap.put("FINANCIAL_URL_02",
				"/service/pubServer/queryPubApparShowMsg");
		transMap.put("FINANCIAL_URL_IMG",
				"/service/pubServer/getAdvertiseList");// 广告列表
		transMap.put("FINANCIAL_URL_06", "/service/version/query");// apk版本更新信息查询
		transMap.put("FINANCIAL_URL_DOWNLOAD", "/download.html");// 下载页面地址
		transMap.put("FINANCIAL_URL_MODIFYLOGONPED",
				"/service/pubServer/modifyLogonPwd");// 修改登录密码
	}

	public static String getTransPath(String root) {
		return transMap.get(root);
	}
}
