/*
 * Handles an Activity opened from a push notification. It pulls a JSON payload from the launch
 * Intent, reports the open to JPush, and forwards any custom extras over EventBus. A single shared
 * instance is created lazily by getInstance. When the TextView is set, it shows the parsed fields
 * with the channel name from getPushSDKName.
 */
package com.cf40.research.android.jpush;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import com.cf40.research.android.manager.HandlerHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenClickManager {
    private static final String TAG="OpenClickManager";
    private static final String KEY_MSGID="msg_id";
    private static final String KEY_WHICH_PUSH_SDK="rom_type";
    private static final String KEY_TITLE="n_title";
    private static final String KEY_CONTENT="n_content";
    private static final String KEY_EXTRAS="n_extras";
    private TextView mTextView;
    private static OpenClickManager instance;
    public static OpenClickManager getInstance() {
        if(instance==null) {
            instance=new OpenClickManager();
        }
        return instance;
    }
    public void handleOpenClick(Activity activity,HandlerHelper mHandler){
        Log.d(TAG,"用户点击打开了通知");
        String msg;
        // The payload comes first from the Intent's data URI string. Only if that is empty is it
        // read from the JMessageExtra extra; with neither, the method returns without reporting
        // anything.
        if (activity.getIntent().getData() != null) {
            msg = activity.getIntent().getData().toString();
        } else {
            msg = null;
        }
        if (TextUtils.isEmpty(msg) && activity.getIntent().getExtras() != null) {
            msg = activity.getIntent().getExtras().getString("JMessageExtra");
        }
        Log.w(TAG, "msg content is " + msg);
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        try {
            final JSONObject o = new JSONObject(msg);
            final String msgId = o.optString(KEY_MSGID);
            // optInt yields 0 when the key is absent, and getPushSDKName maps 0 to jpush. The same
            // byte is passed to reportNotificationOpened.
            final byte rom_type = (byte)o.optInt(KEY_WHICH_PUSH_SDK);
            final String title = o.optString(KEY_TITLE);
            final String content = o.optString(KEY_CONTENT);
            final String extras = o.optString(KEY_EXTRAS);
            if (mTextView != null) {
                mTextView.setText("msgId:" + msgId + "\n" + "title:" + title + "\n"
                        +"content:"+content + "\nextras:" + extras + "\nplatform:" + getPushSDKName(rom_type));
            }
            // 上报点击事件
            JPushInterface.reportNotificationOpened(activity, msgId, rom_type);
            // Only non-empty extras are posted, wrapped in a new NotificationMessage whose only
            // field set here is notificationExtras.
            if (!TextUtils.isEmpty(extras)) {
                NotificationMessage message = new NotificationMessage();
                message.notificationExtras = extras;
                EventBus.getDefault().post(message);
            }
        } catch (JSONException ex) {
            // Malformed JSON is logged and dropped, and the open is then not reported to JPush.
            Log.w(TAG, "parse notification error");
        }
    }

    /**
     * Maps the numeric channel to a label: for example, 2 gives huawei, while 0 or 7 fall to the
     * default jpush. It is used only for the TextView text.
     */
    private String getPushSDKName(byte rom_type) {
        String name;
        switch (rom_type) {
            case 1:
                name = "xiaomi";
                break;
            case 2:
                name = "huawei";
                break;
            case 4:
                name = "oppo";
                break;
            case 5:
                name = "vivo";
                break;
            case 3:
                name = "meizu";
                break;
            case 6:
                name = "asus";
                break;
            case 8:
                name = "fcm";
                break;
            case 16:
                name = "nio";
                break;
            default:
                name = "jpush";
                break;
        }
        return name;
    }
}
