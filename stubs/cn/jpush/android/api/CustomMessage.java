// Stand-in for the JPush Android SDK (not served by any registry here): only what the app calls.
package cn.jpush.android.api;

/** A custom (silent) message the push server sent. */
public class CustomMessage {
    public String message;
}
