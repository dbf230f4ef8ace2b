/*
 * Static helpers that read the default display's size, either as an int pair or as a
 * "width*height" string, and check for an su binary at two system paths.
 */
package com.cf40.research.android.util;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

public class AppUtil {

	/**
	 * 获取分辨率
	 * @param context
	 * @return
	 */
	public static int[] getScreenDispaly(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();// 手机屏幕的宽度
		int height = wm.getDefaultDisplay().getHeight();// 手机屏幕的高度
		// Index 0 holds the width and index 1 the height, e.g. {1080, 1920}.
		int[] res = new int[2];
		res[0] = width;
		res[1] = height;
		return res;
	}
	
	/**
	 *获取分辨率
	 * @param context
	 * @return
	 */
	public static String getDispaly(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Yields, e.g., "1080*1920".
		String strDispaly = wm.getDefaultDisplay().getWidth() + "*"
				+ wm.getDefaultDisplay().getHeight();
		return strDispaly;
	}

	public static boolean isRoot(){
        boolean bool = false;
        try{
            // True if either path exists; any exception leaves the result false.
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
                bool = false;
            } else {
                bool = true;
            }
            Log.d("ssssss","bool = " + bool);
        } catch (Exception e) {

        }
        return bool;
    }
	
}
