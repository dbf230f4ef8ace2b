/*
 * Holds public static, non-final fields shared across the app: mostly short key strings plus a
 * debug flag. No method here reads them, so what each key is used for is decided by the code that
 * reads it.
 */
package com.cf40.research.android.config;

public class MBankConfig {
	
	public static boolean isDebug = true;
	public static String SessionToken = "sessionToken";
	public static String ShRemeberUser = "sessioninfo";
	public static String ShIgnorUpdateVer = "FINANCIALIGNORUPDATEVERSION";
	public static String Version = "Version";
	public static String SharedPreferencesURL = "YNETMBANKPERNEW";
	public static String userName = "username";
	public static String nameCN = "nameCN";
	public static String phoneNumber = "phoneNumber";
	public static String isFristRun = "isFristRun";
	public static String isFristUser = "isFristUser";
	public static String isOpenGesture = "isOpen";
	public static String isClickForgetGesture = "ClickForgetGesture";
	public static String isFristSetGesture = "isFristSet";
	public static String buttomImg0 = "buttomImg0";
	public static String reBootUrl = "reBootUrl";// 用户选择的二级菜单登录时重定向连接
	public static String buttomName_size = "buttomName_size";
	public static String buttomName_ = "buttomName_";
	public static String buttomImg = "buttomImg";
	public static String PhotoVersion = "photoVersion";
	
	public static String SharedPreferences_URL = "YNET_NEW_SETTING_INFOS";

	/**
	 * These four start empty and can be reassigned by any code at runtime, so every reader sees
	 * whatever value was last written.
	 */
	public static String Randomkey = "";
	public static String RandomNumber = "";
	public static String UpdateVersionUrl = "";
	public static String UpdateVersionMsg = "";
}
