package com.cf40.research.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cf40.research.android.R;
import com.cf40.research.android.application.BankApplication;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.view.WaitDialog;
import com.cf40.research.android.webview.WebViewContance;

/**
 * Base of the app's screens: sets the layout from getMianLayout(), then runs intUI(), intData()
 * and intAction() in that order, and offers the shared wait dialog.
 */
public abstract class Baseactivity extends Activity {
    /**
     * Shared by every screen and created once, when the class is loaded.
     */
    public static SharedPreferencesUtils shareSettingUtil = SharedPreferencesUtils.getInstence();
    public Activity activity;
    public BankApplication application;
    public WaitDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        application = (BankApplication) getApplication();
        // Created before setContentView and the three hooks, so intUI, intData and intAction may
        // already call showLoading.
        dialog = new WaitDialog(this, R.style.dialog);
        setContentView(getMianLayout());
        intUI();
        intData();
        // intData and intAction run after intUI, so views found in intUI can be used in both.
        intAction();
    }

    public abstract int getMianLayout();

    public abstract void intUI();

    public abstract void intData();

    public abstract void intAction();

    /**
     * Safe from any thread: the dialog is shown on the UI thread.
     */
    public void showLoading(String text) {
        runOnUiThread(() -> {
            dialog.setMessage(text);
            dialog.show();
        });
    }

    public void hideLoading() {
        // Like showLoading, this can be called from any thread.
        runOnUiThread(() -> dialog.dismiss());
    }

    public boolean isNetWork() {
        return WebViewContance.isNetworkConnected(this);
    }
}
