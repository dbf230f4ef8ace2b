// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Receives what the push connection delivers as a broadcast with ACTION_SERVER_MESSAGE; the "type"
 * extra names the callback it goes to, the other extras carry its data.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_SERVER_MESSAGE = "cn.jpush.android.intent.SERVER_MESSAGE";

    /**
     * Only the six listed "type" values reach a callback. This stub never calls onCommandResult,
     * the tag, alias or mobile number results, onMultiActionClicked or
     * onNotificationSettingsCheck, whereas the JPush SDK calls onAliasOperatorResult once setAlias
     * or deleteAlias completes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = String.valueOf(intent.getStringExtra("type"));
        switch (type) {
            case "register":
                onRegister(context, intent.getStringExtra("registrationId"));
                break;
            case "connected":
                onConnected(context, intent.getBooleanExtra("connected", false));
                break;
            case "message":
                CustomMessage customMessage = new CustomMessage();
                customMessage.message = intent.getStringExtra("message");
                onMessage(context, customMessage);
                break;
            case "arrived":
                onNotifyMessageArrived(context, notification(intent));
                break;
            case "opened":
                onNotifyMessageOpened(context, notification(intent));
                break;
            case "dismissed":
                onNotifyMessageDismiss(context, notification(intent));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notification(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = intent.getStringExtra("title");
        message.notificationContent = intent.getStringExtra("content");
        message.notificationExtras = intent.getStringExtra("extras");
        return message;
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }
}
