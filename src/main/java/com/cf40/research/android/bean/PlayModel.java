/*
 * Public-field record for one paragraph: id, audio, text and read progress, with toString printing
 * every field.
 */
package com.cf40.research.android.bean;

public class PlayModel {

	public String id;// 段落id
	public String paly;// 段落音频播放音频
	public String text;// 段落上的英文
	public String hasReadProgress;// 已读进度

	@Override
	public String toString() {
		return "PlayModel{id='" + id + "', paly='" + paly + "', text='" + text + "', hasReadProgress='"
				+ hasReadProgress + "'}";
	}

}
