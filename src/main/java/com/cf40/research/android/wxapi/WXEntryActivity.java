package com.cf40.research.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cf40.research.android.application.BankApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * Where WeChat answers login and share requests: the SDK reads the intent and hands the answer to
 * onResp, which posts it (sticky) to EventBus for MainActivity to pass to the page.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent passes the answer found in the intent to onResp.
        WXAPIFactory.createWXAPI(this, BankApplication.APP_ID, false).handleIntent(getIntent(), this);
        // The screen has no view of its own, so it closes once the intent is handled.
        finish();
    }

    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Sticky, so a subscriber that registers later still gets the last answer.
        EventBus.getDefault().postSticky(resp);
    }
}
