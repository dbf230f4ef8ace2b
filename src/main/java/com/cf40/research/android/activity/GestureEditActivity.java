/*
 * Lets the user set a gesture pattern by drawing it twice. GestureContentView reports each drawn
 * pattern as a code string to a callback. The first valid draw is stored in mFirstPassword and
 * shown on the LockIndicator; a later draw must match it. On a match the code is left-padded with
 * zeros to six characters and posted as message 2 to handler, which dismisses the inherited dialog
 * and shows a toast. Message 1 instead rebuilds the gesture view with a callback that pads the
 * input before comparing. intData reads intent extras and the saved server address and shows the
 * user's name or phone number.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf40.research.android.R;
import com.cf40.research.android.application.BankApplication;
import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.config.URLConfig;
import com.cf40.research.android.view.GestureContentView;
import com.cf40.research.android.view.GestureDrawline;
import com.cf40.research.android.view.LockIndicator;

public class GestureEditActivity extends Baseactivity implements View.OnClickListener {

    public final static String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";
    public final static String PARAM_IS_FIRST_ADVICE = "PARAM_IS_FIRST_ADVICE";
    public final static String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
    // 提示文字
    private TextView mTextTip;
    // 手势密码容器
    private FrameLayout mGestureContainer;
    // 手势密码视图
    private GestureContentView mGestureContentView;
    // 返回按钮
    private TextView text_back;
    // 显示密码设置状态的线View
    private LockIndicator mLockIndicator;
    private TextView text_username;
    /**
     * Stays true until the first draw that passes isInputPassValidate, because the early return
     * for short codes skips the reset below.
     */
    private boolean mIsFirstInput = true;
    /**
     * Null until the first valid draw. It is overwritten in place with its zero-padded form once a
     * second draw matches.
     */
    private String mFirstPassword = null;
    String key;
    BankApplication application;
    String number;
    private String ip;
    private String port;
    private String serverName;
    String txtLoginUrl;
    String userPass;

    /**
     * Must run before intData, which writes to text_username found here.
     */
    private void setUpViews() {
        mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        text_back = (TextView) findViewById(R.id.text_back);
        text_username = (TextView) findViewById(R.id.text_username);
        mGestureContentView = new GestureContentView(this, false, "",
                new GestureDrawline.GestureCallBack() {

                    @Override
                    public void onGestureCodeInput(String inputCode) {
                        mTextTip.setText(Html
                                .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\u01bd\ufffd\ufffd\ufffd\u037c\ufffd\ufffd</font>"));
                        // A code shorter than four characters is rejected and cleared at once, and
                        // it does not count as the first input.
                        if (!isInputPassValidate(inputCode)) {
                            mTextTip.setText(Html
                                    .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd4\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd</font>"));
                            mGestureContentView.clearDrawlineState(0L);
                            return;
                        }
                        // The first valid draw is only stored and drawn on the indicator, then the
                        // pad is cleared for the confirming draw.
                        if (mIsFirstInput) {
                            mFirstPassword = inputCode;
                            updateCodeList(inputCode);
                            mGestureContentView.clearDrawlineState(0L);
                        }
                        else if (inputCode.equals(mFirstPassword)) {
                            if (dialog != null) {
                                dialog.show();
                            }
                            mGestureContentView.clearDrawlineState(0L);
                            // Pads to six characters. Example: "1235" gives len = 2, left = "00",
                            // so the code becomes "001235". Codes of six or more characters are
                            // left unchanged.
                            if(mFirstPassword.length()<6){
                                int len = 0;
                                len = 6-mFirstPassword.length();
                                String left = "";
                                for(int i = 0; i<len;i++){
                                    left+="0";
                                }
                                mFirstPassword = left.trim()+mFirstPassword;
                            }
                            // The Handler was created with the activity on the main thread, so
                            // message 2 is handled there after this callback returns.
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = mFirstPassword;
                            handler.sendMessage(msg);
                        } else {
                            mTextTip.setText(Html
                                    .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\u03bb\ufffd\ufffd\u01b2\ufffd\u04bb\ufffd\u00a3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bb\ufffd\ufffd\ufffd</font>"));
                            Animation shake = AnimationUtils.loadAnimation(
                                    GestureEditActivity.this, R.anim.shake);
                            mTextTip.startAnimation(shake);
                            mGestureContentView.clearDrawlineState(1300L);
                        }
                        // Set after every valid draw, so from the second valid draw on, every code
                        // goes to the comparison branch.
                        mIsFirstInput = false;
                    }

                    @Override
                    public void checkedSuccess() {

                    }

                    @Override
                    public void checkedFail() {

                    }
                });
        mGestureContentView.setParentView(mGestureContainer);
        // Starts the indicator with an empty path.
        updateCodeList("");

    }

    private void updateCodeList(String inputCode) {
        mLockIndicator.setPath(inputCode);
    }

    private boolean isInputPassValidate(String inputPassword) {
        // TextUtils.isEmpty covers null as well as "", so null, "" and codes of one to three
        // characters are all invalid.
        if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
            return false;
        }
        return true;
    }

    @Override
    public int getMianLayout() {
        return R.layout.activity_gesture_edit;
    }

    @Override
    public void intUI() {
        activity = this;
        setUpViews();
    }

    @Override
    public void intData() {
        userPass = getIntent().getStringExtra("pass");
        key = getIntent().getStringExtra("key");
        number = getIntent().getStringExtra("number");
        // Uses the same preferences file, keys and URLConfig defaults as ConfigureActitivty.
        SharedPreferences sp = getSharedPreferences("access_path", Activity.MODE_PRIVATE);
        ip = sp.getString("ip", URLConfig.SERVER_IP);
        port = sp.getString("port", URLConfig.SERVER_PORT);
        serverName = sp.getString("serverName", URLConfig.PROJECT_PATH);
        txtLoginUrl = "http://" + ip + ":" + port + "/" + serverName;
        // When no Chinese name is stored, the label shows a fixed prefix followed by the stored
        // phone number instead.
        if (shareSettingUtil.getStringData(activity, MBankConfig.nameCN, "").equals("") || shareSettingUtil.getStringData(activity, MBankConfig.nameCN, "").equals(null)) {
            text_username.setText("\ufffd\ufffd\u04ed\ufffd\ufffd\ufffd\ufffd" + shareSettingUtil.getStringData(activity, MBankConfig.phoneNumber, ""));
        } else {
            text_username.setText(shareSettingUtil.getStringData(activity, MBankConfig.nameCN, ""));
        }
    }

    @Override
    public void intAction() {
        text_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    /**
     * Case 2 is the success path posted by both gesture callbacks. msg.obj carries the padded
     * code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    dialog.dismiss();
                    // The toast appends the padded code from msg.obj to a fixed prefix.
                    Toast.makeText(GestureEditActivity.this, "\ufffd\ufffd\ufffd\ufffd" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    dialog.dismiss();
                    Toast.makeText(GestureEditActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    // Case 1 shows msg.obj as a toast and then builds a new gesture view. Its
                    // callback has no first-draw stage: every valid draw is compared against the
                    // existing mFirstPassword.
                    mGestureContentView = new GestureContentView(GestureEditActivity.this, false, "",
                            new GestureDrawline.GestureCallBack() {

                                @Override
                                public void onGestureCodeInput(String inputCode) {
                                    mTextTip.setText(Html
                                            .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\u01bd\ufffd\ufffd\ufffd\u037c\ufffd\ufffd</font>"));
                                    if (!isInputPassValidate(inputCode)) {
                                        mTextTip.setText(Html
                                                .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd4\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd</font>"));
                                        mGestureContentView.clearDrawlineState(0L);
                                        return;
                                    }
                                    // The input is padded before comparing because mFirstPassword
                                    // is already padded after a success. Example: first code
                                    // "1235" was stored as "001235", so drawing "1235" again pads
                                    // to "001235" and matches.
                                    if(inputCode.length()<6){
                                        int len = 0;
                                        len = 6-inputCode.length();
                                        String left = "";
                                        for(int i = 0; i<len;i++){
                                            left+="0";
                                        }
                                        inputCode = left.trim()+inputCode;
                                    }
                                    // If no first draw was ever stored, mFirstPassword is null,
                                    // equals returns false, and the mismatch branch runs.
                                    if (inputCode.equals(mFirstPassword)) {
                                        if (dialog != null) {
                                            dialog.show();
                                        }
                                        mGestureContentView.clearDrawlineState(0L);
                                        // This only changes mFirstPassword if it is still shorter
                                        // than six characters, for example when no match has yet
                                        // padded it.
                                        if(mFirstPassword.length()<6){
                                            int len = 0;
                                            len = 6-mFirstPassword.length();
                                            String left = "";
                                            for(int i = 0; i<len;i++){
                                                left+="0";
                                            }
                                            mFirstPassword = left.trim()+mFirstPassword;
                                        }
                                        Message msg = new Message();
                                        msg.what = 2;
                                        msg.obj = mFirstPassword;
                                        handler.sendMessage(msg);
                                    } else {
                                        mTextTip.setText(Html
                                                .fromHtml("<font color='#F5F5F5'>\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\u03bb\ufffd\ufffd\u01b2\ufffd\u04bb\ufffd\u00a3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bb\ufffd\ufffd\ufffd</font>"));
                                        Animation shake = AnimationUtils.loadAnimation(
                                                GestureEditActivity.this, R.anim.shake);
                                        mTextTip.startAnimation(shake);
                                        mGestureContentView.clearDrawlineState(1300L);
                                    }
                                }

                                @Override
                                public void checkedSuccess() {

                                }

                                @Override
                                public void checkedFail() {

                                }
                            });
                    // The rebuilt view is attached to the same container as the one from
                    // setUpViews.
                    mGestureContentView.setParentView(mGestureContainer);
                    break;
            }
        }
    };

    /**
     * Does nothing; the back text has its own listener set in intAction.
     */
    @Override
    public void onClick(View view) {

    }
}
