/*
 * These Robolectric tests cover MainActivity's WebView shell: the back key, the chrome client's JS
 * dialogs, fullscreen video and file chooser, the JS bridge's dispatch and its methods, page
 * errors and the MsgClient wait panel. setUp resets the fixture and builds a fresh MainActivity,
 * whose WebView each test drives through Robolectric shadows. Bridge calls go in through the
 * fixture's post(). Their answers are read back from the last JavaScript the activity ran, with
 * callbackResult() pulling out the JSON for one callback id. Much of the work is posted to the
 * main looper, so tests call idle() before checking.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.webview.MsgClientJsImpl;
import com.cf40.research.android.webview.MyWebChromeClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The WebView shell and the JS bridge, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewShellTest {
    /**
     * Rebuilt in setUp before every test, so no activity state carries over from one test to the
     * next.
     */
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        reset();
        main = main();
        webView = webView(main);
    }

    /**
     * Sends a back key-down straight to onKeyDown. The return value tells whether the activity
     * consumed it.
     */
    private boolean back() {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The chrome client the activity installed on its WebView. The cast fails if that client is of
     * another type.
     */
    private MyWebChromeClient chrome() {
        return (MyWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    // ---- back key

    @Test
    public void backGoesBackInHistory() {
        // With history reported, back navigates the WebView instead of leaving the activity.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnHomePageNeedsASecondPressWithinTwoSeconds() throws InterruptedException {
        // After setup the WebView is on the configured home page, which is the page where back
        // asks for a second press.
        assertTrue(webView.getUrl().contains("/apph5/cf40/home"));
        assertTrue(back());
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Waiting past the two-second window makes the next press count as a first press again. So
        // a second toast appears and the activity stays.
        Thread.sleep(2100); // BackHandler reads the wall clock
        assertTrue(back());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // This press comes within two seconds of the previous one, so the activity finishes.
        assertTrue(back());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAnotherPageFinishes() {
        // On any page other than home, with no history, the first back press finishes the
        // activity.
        webView.loadUrl("http://127.0.0.1:18080/apph5/cf40/article/7");
        assertTrue(back());
        assertTrue(main.isFinishing());
    }

    // ---- page dialogs, file chooser

    /** Robolectric's JsResult records a cancel; a confirm reaches the receiver. */
    private static class Settled implements JsResult.ResultReceiver {
        /**
         * Holds the value the JsResult passes on completion. It stays false until a confirm
         * reaches the receiver.
         */
        boolean confirmed;

        @Override
        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    @Test
    public void alertConfirmAndPromptSettleTheirResults() {
        Settled alert = new Settled();
        // onJsAlert returns true to take the alert over. The result is already confirmed when the
        // dialog shows, without any button press.
        assertTrue(chrome().onJsAlert(webView, "u", "hello", new JsResult(alert)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("hello", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(alert.confirmed);

        Settled ok = new Settled();
        chrome().onJsConfirm(webView, "u", "sure?", new JsResult(ok));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work left by the click before the result is checked.
        idle(0);
        assertTrue(ok.confirmed);

        JsResult backed = new JsResult(new Settled());
        chrome().onJsConfirm(webView, "u", "sure?", backed);
        // Cancelling the dialog, as the back key or an outside tap would, must cancel the JsResult
        // so the page's confirm() gets an answer.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(shadowOf(backed).wasCancelled());

        Settled typed = new Settled();
        JsPromptResult prompt = new JsPromptResult(typed);
        chrome().onJsPrompt(webView, "u", "name?", "x", prompt);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt dialog's view is the EditText, prefilled with the page's default value.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("x", input.getText().toString());
        input.setText("Li Lei");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(typed.confirmed);
        // The typed text becomes the prompt's result, not the default.
        assertEquals("Li Lei", prompt.getStringResult());

        JsPromptResult dismissed = new JsPromptResult(new Settled());
        chrome().onJsPrompt(webView, "u", "name?", "", dismissed);
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void videoIsShownFullscreenAndLeftByThePageOrTheBackKey() {
        View video = new View(main);
        boolean[] hidden = {false};
        // The lambda records when the client asks WebView to leave fullscreen.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout container = main.findViewById(R.id.fullscreen_container);
        assertTrue(chrome().inCustomView());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));

        // Leaving fullscreen from the page calls the callback, then empties and hides the
        // container.
        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertFalse(chrome().inCustomView());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        // while a video is fullscreen, back leaves fullscreen first
        hidden[0] = false;
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        // While a video is fullscreen, back is consumed by leaving fullscreen rather than by
        // history or finishing.
        assertTrue(back());
        assertTrue(hidden[0]);
        assertEquals(0, container.getChildCount());
        assertFalse(main.isFinishing());
    }

    /**
     * Fixed chooser parameters for a single image pick. createIntent gives the GET_CONTENT intent
     * that the client later starts.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    @Test
    public void fileChooserAsksForMediaPermissionThenHandsBackThePick() {
        Uri[][] chosen = {null};
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // The first chooser asks for READ_MEDIA_IMAGES and starts no picker yet. Robolectric
        // records the request as a started ACTION_REQUEST_PERMISSIONS activity, which this check
        // consumes.
        assertTrue(chrome().onShowFileChooser(webView, callback, new Chooser()));
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Reusing the recorded request code routes the answer back to the chooser that is waiting.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/12");
        // receiveResult calls onActivityResult with the request code Robolectric recorded for this
        // picker intent.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, chosen[0]);

        // Preset to a non-null value, so a null afterwards proves that a cancel calls back with
        // null rather than leaving the callback uncalled.
        chosen[0] = new Uri[0];
        // The permission is now granted, so this chooser goes straight to the picker.
        chrome().onShowFileChooser(webView, callback, new Chooser());
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void fileChooserRefusedPermissionHandsBackNull() {
        Uri[][] chosen = {new Uri[0]};
        chrome().onShowFileChooser(webView, uris -> chosen[0] = uris, new Chooser());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial still settles the callback, with null, and no picker is started.
        assertNull(chosen[0]);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- bridge dispatch and its errors

    @Test
    public void bridgeRunsKnownMethodsAndAnswersErrorsForTheRest() throws Exception {
        // Each answer is a JavaScript call carrying the callback id. callbackResult extracts the
        // JSON passed for that id.
        post(main, "setBackHandled", "{}", "cb1");
        JSONObject ok = callbackResult(lastJs(main), "cb1");
        assertTrue(ok.getBoolean("success"));
        assertEquals("0", ok.getString("code"));

        // An empty method name is refused before any lookup, with its own error text.
        post(main, "", "{}", "cb2");
        assertEquals("Method is required", callbackResult(lastJs(main), "cb2").getString("errorMsg"));

        post(main, "noSuchMethod", "{}", "cb3");
        JSONObject unknown = callbackResult(lastJs(main), "cb3");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("-1", unknown.getString("code"));

        // A message that is not JSON has no readable callback id, so its error is addressed to the
        // id "null".
        bridge(main).postMessage("not json");
        idle(0);
        assertEquals("Invalid message format", callbackResult(lastJs(main), "null").getString("errorMsg"));
    }

    // ---- getDeviceInfo

    @Test
    public void deviceInfoDescribesTheDeviceAndApp() throws Exception {
        // The bridge reports the registration id saved under "registrationId", so writing it here
        // fixes the expected value.
        SharedPreferencesUtils.getInstence().putStringData(main, "registrationId", "reg-42");
        post(main, "getDeviceInfo", "{}", "dev");
        JSONObject info = callbackResult(lastJs(main), "dev");
        assertEquals(android.os.Build.MODEL, info.getString("deviceModel"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("systemVersion"));
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertEquals(main.getResources().getDisplayMetrics().heightPixels, info.getInt("screenHeight"));
        assertEquals("com.cf40.research.android", info.getString("bundleId"));
        // The version name is checked literally, so this assertion must change whenever the app's
        // version name does.
        assertEquals("1.0.3", info.getString("appVersion"));
        assertEquals("reg-42", info.getString("registrationID"));
        // No matching app is installed in Robolectric's package manager, so this is false.
        assertFalse(info.getBoolean("isWXAppInstalled"));
        assertTrue(info.getBoolean("success"));
    }

    // ---- webviewCleanUp

    @Test
    public void cleanUpClearsWebViewDataAndAnswersSuccess() throws Exception {
        // A cookie set beforehand shows that the cleanup also clears CookieManager, not only the
        // WebView's own stores.
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080", "sid=1");
        post(main, "webviewCleanUp", "{}", "clean");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // clearCache must be called with true so that disk files are removed too.
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:18080"));
        assertTrue(callbackResult(lastJs(main), "clean").getBoolean("success"));
    }

    // ---- back management from the page

    @Test
    public void backManagementFromThePageActsAndAnswersSuccess() throws Exception {
        shadowOf(webView).setCanGoBack(true);
        // onBackAllowed and webViewGoBack each call goBack once, so the count goes from 1 to 2.
        // onBackDenied below only shows a toast.
        post(main, "onBackAllowed", "{}", "b1");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(callbackResult(lastJs(main), "b1").getBoolean("success"));

        post(main, "webViewGoBack", "{}", "b2");
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertTrue(callbackResult(lastJs(main), "b2").getBoolean("success"));

        post(main, "onBackDenied", "{}", "b3");
        assertEquals("当前操作未完成", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertTrue(callbackResult(lastJs(main), "b3").getBoolean("success"));
    }

    // ---- the page side: ynet_bridge.js, page errors

    @Test
    public void injectedBridgeScriptCallsTheAppAndGetsItsAnswer() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing a page posts the bridge script injection to the looper. 300 ms of idling runs
        // it, so the last JS is the script itself.
        client.onPageFinished(webView, "http://127.0.0.1:18080/apph5/cf40/home");
        idle(300);
        String script = lastJs(main);
        InputStream asset = main.getAssets().open("ynet_bridge.js");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        asset.transferTo(bytes);
        // The injected text must equal the asset byte for byte, read as UTF-8.
        assertEquals(bytes.toString(StandardCharsets.UTF_8), script);

        // run it as the page would, with the app's real bridge behind YnetBridge
        Context js = Context.enter();
        try {
            Scriptable page = js.initStandardObjects();
            page.put("window", page, page);
            page.put("YnetBridge", page, Context.javaToJS(bridge(main), page));
            js.evaluateString(page, script, "ynet_bridge.js", 1, null);
            // YnetModel, which the script defines, calls through YnetBridge. The app's answer
            // comes back as JS that the activity runs. Evaluating it in the same scope lets the
            // page callback set answer.
            js.evaluateString(page, "var answer; YnetModel.call('setBackHandled', {}, function (r) { answer = r; });", "page", 1, null);
            idle(0);
            js.evaluateString(page, lastJs(main), "answer", 1, null);
            assertEquals(Boolean.TRUE, js.evaluateString(page, "answer.success", "check", 1, null));
        } finally {
            // Paired with enter, this releases the Rhino context bound to this thread.
            Context.exit();
        }
    }

    @Test
    public void pageErrorsGoBackOrShowTheTextForTheirCode() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // -2 and -6 are WebViewClient.ERROR_HOST_LOOKUP and ERROR_CONNECT. Each loads an error
        // page through loadDataWithBaseURL, with its own text.
        client.onReceivedError(webView, -2, "lookup", "http://x");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("服务器域名解析失败！"));
        client.onReceivedError(webView, -6, "connect", "http://x");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("网络连接失败！"));

        shadowOf(webView).setCanGoBack(true);
        // -8 is ERROR_TIMEOUT. With history reported, it goes back once.
        client.onReceivedError(webView, -8, "timeout", "http://x");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    // ---- wait panel and toast

    @Test
    public void msgClientShowsAndHidesTheWaitPanelAndToasts() throws Exception {
        // MsgClient is a second JavaScript interface beside YnetBridge, taking the same method and
        // data JSON.
        MsgClientJsImpl msgClient = (MsgClientJsImpl) shadowOf(webView).getJavascriptInterface("MsgClient");
        msgClient.handleYnetMessage("{\"method\":\"showWaitView\",\"data\":{\"show\":true,\"message\":\"加载中\"}}");
        // The panel is shown from another thread, so the test polls instead of idling once.
        Dialog wait = awaitDialog(true);
        assertTrue(wait.isShowing());

        msgClient.handleYnetMessage("{\"method\":\"showWaitView\",\"data\":{\"show\":false}}");
        awaitDialog(false);
        assertFalse(wait.isShowing());

        // The toast appears without any polling, so the latest toast can be read at once.
        msgClient.handleYnetMessage("{\"method\":\"showToast\",\"data\":{\"text\":\"已收藏\"}}");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
    }

    /** The panel is shown and hidden from a worker thread through the main looper. */
    private Dialog awaitDialog(boolean showing) throws InterruptedException {
        // Polls up to 200 rounds of 10 ms, about 2 s in all, idling the main looper each round so
        // the posted show or hide work runs.
        for (int i = 0; i < 200; i++) {
            idle(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() == showing) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("wait panel never " + (showing ? "shown" : "hidden"));
    }
}
