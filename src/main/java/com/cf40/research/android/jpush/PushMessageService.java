/*
 * Receives JPush callbacks and relays them into the app. Custom messages go out as a
 * package-limited broadcast; notification arrival, open and dismiss events are all posted to
 * EventBus, and opening a notification also launches MainActivity. Registration stores the device
 * ID in preferences and announces it by broadcast. Button clicks and connection, command and
 * settings results are only logged, and tag, alias and mobile-number results go straight to the
 * base class.
 */
package com.cf40.research.android.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.util.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;

public class PushMessageService extends JPushMessageReceiver {
    private static final String TAG="PushMessageService";
    private Context mContext;
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(TAG, "[onMessage] " + customMessage);
        mContext=context;
        // Receivers in this app must register for this exact action string; the payload is under
        // the "msg" extra, and the package keeps other apps from receiving it.
        Intent msgIntent=new Intent("com.cf40.research.android.message");
        msgIntent.setPackage(context.getPackageName());
        msgIntent.putExtra("msg",customMessage.message);
        context.sendBroadcast(msgIntent);
    }
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageOpened] " + message);
        try{
            // Title and content travel under these two extra keys, so MainActivity must read the
            // same keys to get them.
            Intent mIntent=new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", message.notificationTitle);
            bundle.putString("cn.jpush.android.ALERT", message.notificationContent);
            mIntent.putExtras(bundle);
            // NEW_TASK is required to start an Activity from a receiver context. CLEAR_TOP removes
            // any Activities above an existing MainActivity in that task.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK) ;
            context.startActivity(mIntent);
        }catch (Throwable e){

        }
        // Posted even when the launch fails, because every Throwable above is swallowed.
        // Subscribers get the same NotificationMessage type for arrival and dismissal, so the type
        // alone does not say which event happened.
        EventBus.getDefault().post(message);
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        // Reads which button was clicked. The three known values only produce different log lines,
        // and a missing value ends the method early.
        String nActionExtra = intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");
        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
            return;
        }
        if (nActionExtra.equals("my_extra1")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一");
        } else if (nActionExtra.equals("my_extra2")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二");
        } else if (nActionExtra.equals("my_extra3")) {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三");
        } else {
            Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);
        EventBus.getDefault().post(message);
    }
    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
        EventBus.getDefault().post(message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        // An empty ID is not stored, but the broadcast below is still sent.
        if(!TextUtils.isEmpty(registrationId)){
            SharedPreferencesUtils.getInstence().putStringData(context.getApplicationContext(), "registrationId", registrationId);
        }
        Log.e(TAG, "[onRegister] " + registrationId);
        // The broadcast carries no extras; the ID is available only through the registrationId
        // preference written above.
        Intent regisIntent=new Intent("com.cf40.research.android.register");
        context.sendBroadcast(regisIntent);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:"+isOn+",source:"+source);
    }
}
