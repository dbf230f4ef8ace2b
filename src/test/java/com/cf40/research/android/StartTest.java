/*
 * These Robolectric tests cover the first-run flow and the main screen. They check the privacy
 * agreement's accept and decline buttons, the stored consent flag and the push SDK consent, the
 * main WebView's URL, its settings and offline fallback, and the encrypted preference store. Each
 * test first calls AppFixture's reset(). Its other helpers (app, server, idle, webView) give the
 * application, set the server address and move looper time.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;

import com.cf40.research.android.activity.FirstActivity;
import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.webview.YnetBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import cn.jiguang.api.utils.JCollectionAuth;

/** First start with the privacy agreement, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Reads the preference key that the agreement's accept sets. It defaults to false, so an
     * untouched store reads as not accepted.
     */
    private boolean accepted() {
        return SharedPreferencesUtils.getInstence().getBooleanData(app(), "ShowCF40Privacy", false);
    }

    @Test
    public void firstRunShowsAgreementAndAcceptOpensMain() throws Exception {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals("file:///android_asset/privateAgreement.html",
                shadowOf((android.webkit.WebView) first.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(first.getAssets().open("privateAgreement.html").available() > 0);
        // Nothing is started before the user answers the agreement.
        assertNull(shadowOf(first).getNextStartedActivity());

        first.findViewById(R.id.btn_two).performClick();

        assertTrue(accepted());
        assertTrue(JCollectionAuth.auth);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The consent flag is cleared so the second start must set it again. The stored preference
        // stays true, so this FirstActivity shows no agreement WebView and forwards straight to
        // MainActivity.
        JCollectionAuth.auth = false;
        FirstActivity later = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertNull(later.findViewById(R.id.webview));
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(JCollectionAuth.auth);
        assertTrue(later.isFinishing());
    }

    @Test
    public void declineEndsTheApp() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Starts at -1 so that an exit with status 0 can be told apart from no exit call at all.
        int[] exitStatus = {-1};
        // System.exit would end the test JVM. This manager lets every other permission through and
        // turns exit into an exception, after recording the status. On Java 18 and later,
        // setSecurityManager throws unless the JVM was started with -Djava.security.manager=allow.
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        };
        System.setSecurityManager(refuseExit);
        try {
            first.findViewById(R.id.btn_one).performClick();
            fail("System.exit expected");
        } catch (SecurityException expected) {
            assertEquals(0, exitStatus[0]);
        } finally {
            // Always removed, so later tests run without a manager that refuses exit.
            System.setSecurityManager(null);
        }
        assertTrue(first.isFinishing());
        assertFalse(accepted());
        assertFalse(JCollectionAuth.auth);
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void mainLoadsConfiguredServerThenShowsHome() {
        // A fixed local address makes the expected URL predictable. Only the prefix up to the r=
        // query parameter is checked, not its value.
        server("127.0.0.1", "18080", "apph5/cf40/home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shadowOf(webView(main)).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/apph5/cf40/home?r="));
        assertTrue(shadowOf(webView(main)).getJavascriptInterface("YnetBridge") instanceof YnetBridge);
        WebSettings settings = webView(main).getSettings(); // no file:// access and no plain HTTP inside an HTTPS page
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_wel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());

        // The welcome view is swapped for the main layout after a delayed 1500 ms. The looper is
        // advanced exactly that far before checking.
        idle(1500);
        assertEquals(View.GONE, main.findViewById(R.id.main_wel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.VISIBLE, webView(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void mainOfflineShowsErrorLayout() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes MainActivity treat the device as offline. It loads no URL
        // and shows the error layout in place of the WebView.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        assertNull(shadowOf(webView(main)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, webView(main).getVisibility());
    }

    @Test
    public void preferencesStoreTextEncrypted() {
        // Mixes Chinese, ASCII and a symbol, so the round trip covers multibyte UTF-8.
        String text = "研究 report ✓ 2024";
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstence();
        prefs.putStringData(app(), MBankConfig.nameCN, text);

        // Reads the raw stored value, bypassing the utility, to show that neither the Chinese nor
        // the ASCII part is kept as plain text.
        String raw = app().getSharedPreferences(MBankConfig.SharedPreferences_URL, Context.MODE_PRIVATE)
                .getString(MBankConfig.nameCN, null);
        assertNotNull(raw);
        assertFalse(raw.contains("研究"));
        assertFalse(raw.contains("report"));
        assertEquals(text, prefs.getStringData(app(), MBankConfig.nameCN, "default"));
        // A key that was never written gives back the caller's default.
        assertEquals("default", prefs.getStringData(app(), "missing", "default"));
    }
}
