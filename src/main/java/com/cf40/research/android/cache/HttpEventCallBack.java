/*
 * Declares callbacks for HTTP events: failure with an HttpRetId and text, a received event with
 * three ints, and success with an object.
 */
package com.cf40.research.android.cache;

public interface HttpEventCallBack {
    public enum HttpRetId {
        EHttpRecvHeader,
        EHttpResSucceeded,
        EHttpResCanceled,
        EHttpResFailed,
        EHttpResTimerOut,
        EHttpResException,
        EHttpBadGATE,

    }

    void onHttpFail(int i, HttpEventCallBack.HttpRetId httpRetId, String str);

    void OnHttpReceived(int i, int i2, int i3);

    void onHttpSuccess(int i, Object obj);
}
