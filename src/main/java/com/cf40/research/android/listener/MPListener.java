/*
 * Defines the message codes the handler dispatches on and the operations that queue them; each
 * operation returns the code it used.
 */
package com.cf40.research.android.listener;

import android.content.Context;

/**
 * 用来绑定常量，以及抽象方法
 */
public interface MPListener {

    //常量
    int LOAD_URL= 1001;//加载html
    int SHOW_TOAST=1002;//显示吐司
    int DISMISS_DIALOG=1004;//关闭dialog
    int SHOW_DIALOG=1005;//显示dialog
    int CLOSE_WAINT=1006;//关闭dialog、关闭loadingView(等待加载页面)

    //抽象方法
    int loadUrl(String Url);
    int showToast(Context context, CharSequence text, int duration);
    int dismissDialog();
    int closeWaitDialog();
}
