// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.api;

/** A notification the push server sent: title, text and the JSON extras. */
public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
