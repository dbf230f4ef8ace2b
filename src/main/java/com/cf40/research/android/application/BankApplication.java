/*
 * Process-wide Application object. onCreate publishes the instance in a static field, resets the
 * "hasLoad" preference to false, registers a boot-completed receiver and sets up the WeChat API
 * client. It also carries shared state that other code reads and writes: static accessors cover
 * the menu id and numeric id marked for deletion and a delete-mode flag, and instance accessors
 * cover a string map cache and a list of activities.
 */
package com.cf40.research.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cf40.research.android.jpush.BootCompletedReceiver;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BankApplication extends Application {
	private BootCompletedReceiver bootReceiver;
	/**
	 * Null until setCacheData is called, so callers of getCacheData must handle null.
	 */
	private Map<String, String> cacheData = null;
	/**
	 * Starts as an empty list rather than null, so callers can add activities at once; setActTask
	 * replaces the whole list.
	 */
	private List<Activity> actTask = new ArrayList<Activity>();
	private String pswStr = "";
	private int length = 0;

	public IWXAPI api;
	public static final String APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_AppSecret = "YOUR_WX_APP_SECRET";
	
	private static  String delMenuId;// 删除菜单的id
	private static boolean deletFlag = false;// 用于判断菜单是否是可删除状体
	private static int delId;// 删除id
	public static BankApplication application ;// 应用程序入口
	
	
	@Override
	public void onCreate() {
		// Assigned first, so getApplication is non-null for any code reached later in onCreate.
		application = this;
		SharedPreferencesUtils.getInstence().putBooleanData(this, "hasLoad", false);
		super.onCreate();
		registerBootReceiver();
		regToWx();
	}

	private void registerBootReceiver() {
		bootReceiver = new BootCompletedReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
			// On Tiramisu and later a flag marks this receiver as not exported; older versions use
			// the two-argument call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(bootReceiver, filter , RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(bootReceiver, filter);
			}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Skips unregistering when registration never ran.
		if (bootReceiver != null) {
			unregisterReceiver(bootReceiver);
		}
	}

	private void regToWx() {
		// 微信注册
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// 微信刷新时重新将该app注册到微信
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Re-registers the app id each time the refresh broadcast arrives, using the api
				// field assigned just above.
				api.registerApp(APP_ID);
			}
		}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), RECEIVER_EXPORTED);// 由微信发出；targetSdk 34 起必须声明
	}
	
	
	
	
	/**
	 * 获取删除item的menuid
	 * 
	 * @return
	 */
	public static String getDelMenuId() {
		return delMenuId;
	}

	/**
	 * 设置删除item的menuid
	 * 
	 * @param delId
	 */
	public static void setDelMenuId(String delId) {
		delMenuId = delId;
	}
	
	
	/**
	 * 获取删除状态
	 * 
	 * @return
	 */
	public static boolean isDeletFlag() {
		return deletFlag;
	}

	/**
	 * 设置删除状态
	 * 
	 * @param dele
	 */
	public static void setDeletFlag(boolean dele) {
		deletFlag = dele;
	}
	
	/**
	 * 获取删除id
	 * 
	 * @return
	 */
	public static int getDelId() {
		return delId;
	}

	/**
	 * 设置删除id
	 * 
	 * @param del
	 */
	public static void setDelId(int del) {
		delId = del;
	}
	
	public static BankApplication getApplication() {
		return application;
	}

	public static void setApplication(BankApplication application) {
		BankApplication.application = application;
	}

	public Map<String, String> getCacheData() {
		return cacheData;
	}

	public void setCacheData(Map<String, String> cacheData) {
		this.cacheData = cacheData;
	}

	public List<Activity> getActTask() {
		return actTask;
	}

	public void setActTask(List<Activity> actTask) {
		this.actTask = actTask;
	}
}
