/*
 * Test helpers that reset the static state of the app and its libraries, launch MainActivity
 * against a local server address, drive the page bridge with JSON messages and read back the
 * JavaScript the activity evaluates. Tests call reset() before main() so that every launch starts
 * from the same statics.
 */
package com.cf40.research.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.cache.DownLoadManager;
import com.cf40.research.android.manager.AudioPlayManager;
import com.cf40.research.android.webview.MsgClientJsImpl;
import com.cf40.research.android.webview.YnetBridge;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

/** What the tests share: the app's static state reset between tests, and small helpers. */
public final class AppFixture {
    private AppFixture() {
    }

    /** The app keeps state in statics, which outlive a test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        // Clearing EventBus's default instance drops registrations and sticky events, such as a
        // WeChat answer, left over from an earlier test.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Cleared so that no player from an earlier test is reused.
        Field audio = AudioPlayManager.class.getDeclaredField("instance");
        audio.setAccessible(true);
        audio.set(null, null);
        DownLoadManager.instance = null;
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear(); // roots of an earlier test's files folder
        // MainActivity's statics are set back to the values these tests expect at a first launch.
        MainActivity.isUrlAdress = "";
        MainActivity.isFristOpen = true;
        MainActivity.showDialog = false;
        MainActivity.indexbl = false;
        MsgClientJsImpl.isShow = false;
        // The push SDK's statics are reset so that counts, alias and badge start from the same
        // values in every test.
        JCollectionAuth.auth = false;
        JPushInterface.debugMode = false;
        JPushInterface.initCount = 0;
        JPushInterface.initContext = null;
        JPushInterface.alias = null;
        JPushInterface.badgeNumber = -1;
        JPushInterface.openedReports.clear();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Points the "access_path" settings at a server. */
    public static void server(String ip, String port, String serverName) {
        // commit() writes synchronously, so the values are stored before the next activity reads
        // them.
        app().getSharedPreferences("access_path", Context.MODE_PRIVATE).edit()
                .putString("ip", ip).putString("port", port).putString("serverName", serverName).commit();
    }

    /** MainActivity as the launcher opens it, past its 1.5 s splash, pointed at a local address. */
    public static MainActivity main() {
        server("127.0.0.1", "18080", "apph5/cf40/home");
        // setup() drives create, start, post-create and resume; the idle that follows lets the
        // delayed splash step run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        return main;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static YnetBridge bridge(MainActivity activity) {
        // The object the activity registered under the JavaScript interface name "YnetBridge".
        return (YnetBridge) shadowOf(webView(activity)).getJavascriptInterface("YnetBridge");
    }

    /** Posts a message the way the page's YnetModel does, then lets the main thread run. */
    public static void post(MainActivity activity, String method, String data, String callbackId) {
        // data is spliced in unquoted and must already be JSON text; method and callbackId are not
        // escaped, so they must contain no quotes.
        bridge(activity).postMessage("{\"method\":\"" + method + "\",\"data\":" + data + ",\"callbackId\":\"" + callbackId + "\"}");
        idle(0);
    }

    public static String lastJs(MainActivity activity) {
        // Null when nothing has been evaluated on this WebView.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The result object of window.YnetModel._handleNativeCallback(id, result, null). */
    public static JSONObject callbackResult(String js, String callbackId) throws Exception {
        // Example: for id "d" and js window.YnetModel._handleNativeCallback("d", {"ok":true},
        // null), the text between the prefix and ", null)" is parsed, giving {"ok":true}.
        String prefix = "window.YnetModel._handleNativeCallback(\"" + callbackId + "\", ";
        if (js == null || !js.startsWith(prefix) || !js.endsWith(", null)")) {
            throw new AssertionError("no answer for " + callbackId + " in: " + js);
        }
        return new JSONObject(js.substring(prefix.length(), js.length() - ", null)".length()));
    }

    public static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
