/*
 * Shared integer codes for a drawn point's state (normal, selected, wrong), plus a descriptor
 * string.
 */
package com.cf40.research.android.util;

/**
 * 常量定义
 * 
 */
public class Constants {

	/** 绘制图形--正常 **/
	public static final int POINT_STATE_NORMAL = 0;
	/** 绘制图形--选中 **/
	public static final int POINT_STATE_SELECTED = 1;
	/** 绘制图形--错误 **/
	public static final int POINT_STATE_WRONG = 2;

	public static final String DESCRIPTOR = "com.umeng.share";

}
