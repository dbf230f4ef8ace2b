package com.cf40.research.android.wxapi;

/**
 * Where WeChat answers pay requests; the PayResp goes the same way as the other answers.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
