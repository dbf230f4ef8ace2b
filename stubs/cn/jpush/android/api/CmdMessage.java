// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.api;

/** The result of an SDK command; the app only logs it. */
public class CmdMessage {
}
