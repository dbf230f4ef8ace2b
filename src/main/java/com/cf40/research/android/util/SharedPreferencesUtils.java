/*
 * Stores app settings in one private SharedPreferences file, named by MBankConfig, through a
 * lazily created shared instance. Every getter and setter looks the file up again from the given
 * Context and keeps it in the settings field. Strings go through CryptoKeyUtil, so they are saved
 * encrypted and read back decrypted, while booleans, ints, longs and floats are saved as they are.
 */
package com.cf40.research.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.util.security.CryptoKeyUtil;

public class SharedPreferencesUtils {
	public static SharedPreferencesUtils instance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static SharedPreferencesUtils getInstence() {
		if (instance == null) {
			instance = new SharedPreferencesUtils();
		}
		return instance;
	}

	public void putStringData(Context ctx, String key, String value) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		// An empty or null value is saved as a plain empty string rather than encrypted, and
		// getStringData treats it as absent.
		if(TextUtils.isEmpty(value)) {
			settings.edit().putString(key, "").commit();
		}else{
			settings.edit().putString(key, CryptoKeyUtil.encryptAll(value)).commit();
		}
	}



	public void putBooleanData(Context ctx, String key, boolean value) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		// commit writes synchronously, so each put call blocks until the file is saved.
		settings.edit().putBoolean(key, value).commit();
	}

	/**
	 * Holds whichever SharedPreferences the latest call fetched; each method reassigns it before
	 * use.
	 */
	public SharedPreferences settings = null;

	public String getStringData(Context ctx, String key,
								String defValue) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		String str = settings.getString(key,"");
		// Missing keys and saved empty strings both give defValue; any other stored value is
		// decrypted.
		return TextUtils.isEmpty(str) ? defValue : CryptoKeyUtil.decryptAll(str);
	}

	public boolean getBooleanData(Context ctx, String key,
								  boolean defValue) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}

	public long getLongData(Context context, String key, long defValue) {
		settings =context.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		return settings.getLong(key, defValue);
	}

	public void putLongData(Context ctx, String key, long value) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		settings.edit().putLong(key, value).commit();
	}

	public float getFloatData(Context ctx, String key,
							  float defValue) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		return settings.getFloat(key, defValue);
	}

	public void putFloatData(Context ctx, String key, float value) {
		settings = ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		settings.edit().putFloat(key, value).commit();
	}

	public int getIntData(Context ctx, String key, int defValue) {
		settings = 	ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		return settings.getInt(key, defValue);
	}

	public void putIntData(Context ctx, String key, int value) {
		settings =  ctx.getSharedPreferences(MBankConfig.SharedPreferences_URL,
				Activity.MODE_PRIVATE);
		settings.edit().putInt(key, value).commit();
	}


}
