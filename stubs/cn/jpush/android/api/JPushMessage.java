// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.api;

/** The result of a tag, alias or mobile number operation; the app only passes it to super. */
public class JPushMessage {
}
