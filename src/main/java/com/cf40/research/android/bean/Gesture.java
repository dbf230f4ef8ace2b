/*
 * Plain data holder for a lock setting: a type code, whether it is switched on, and a callback
 * string that starts empty rather than null.
 */
package com.cf40.research.android.bean;

public class Gesture {

	// 0:密码 1：指纹 2：都有
	private int type;
	private boolean isopen;
	private String callback = "";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isIsopen() {
		return isopen;
	}

	public void setIsopen(boolean isopen) {
		this.isopen = isopen;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}
	
	
}
