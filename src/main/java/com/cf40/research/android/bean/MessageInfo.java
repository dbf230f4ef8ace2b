/*
 * Bundles a message code, an optional time, a payload object and an MPCallBack so that they travel
 * together. The code and payload are also reachable as public fields.
 */
package com.cf40.research.android.bean;

import com.cf40.research.android.listener.MPCallBack;

public class MessageInfo {

	public int what;
	private long time;
	public Object obj;
	private MPCallBack method;
	
	public  MessageInfo(int what, long time, Object obj, MPCallBack method){
		this.what=what;
		this.time=time;
		this.obj=obj;
		this.method=method;
	}
	/**
	 * Leaves time at 0, the default for a long.
	 */
	public  MessageInfo(int what, Object obj, MPCallBack method){
		this.what=what;
		this.obj=obj;
		this.method=method;
	}

	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public MPCallBack getMethod() {
		return method;
	}

	public void setMethod(MPCallBack method) {
		this.method = method;
	}
	
	
}
