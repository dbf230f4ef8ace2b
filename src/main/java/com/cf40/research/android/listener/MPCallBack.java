/*
 * Single callback receiving the request code a message was sent under and its payload object.
 */
package com.cf40.research.android.listener;

/**
 * 回调接口
 */
public interface MPCallBack {

    void callBack(int requestCode, Object data);
}
