/*
 * Rejects clicks that arrive within 800 ms of the last accepted one, tracked in one static
 * timestamp.
 */
package com.cf40.research.android.util;

/**
 * 点击事件防止连点
 * 
 *
 */
public class ButtonUtil {
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		int fastClickTime = 800;
		if (timeD < fastClickTime) {
			return true;
		}
		// Only accepted clicks move the timestamp.
		lastClickTime = time;
		return false;
	}
}
