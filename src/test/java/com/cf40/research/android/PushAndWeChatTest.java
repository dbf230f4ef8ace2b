/*
 * Exercises the push alias, WeChat login, share and pay answers, push-server events and the
 * notification-permission flow of the main activity. setUp resets the fixture, gives it a server
 * address, builds and sets up MainActivity, and idles 1.5 s. WeChat answers are delivered by
 * building an entry activity and calling its onResp. Push-server events are broadcasts of
 * ACTION_SERVER_MESSAGE limited to the app's package. Results are read from the last JavaScript
 * evaluated in the page, from broadcasts recorded on the application, and from static fields on
 * JPushInterface.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.application.BankApplication;
import com.cf40.research.android.jpush.NotificationPermissionUtil;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.wxapi.WXEntryActivity;
import com.cf40.research.android.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** Push alias, WeChat login/share/pay and their answers, push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushAndWeChatTest {
    /**
     * Kept so tests can pause, stop, restart and resume the activity. This puts the app behind
     * WeChat during payment, or in the background when a push arrives.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        server("127.0.0.1", "18080", "apph5/cf40/home");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(1500);
    }

    /** What WeChat answers reaches the app's entry activity, as WeChat delivers it. */
    private static void weChatAnswers(Class<? extends WXEntryActivity> entry, BaseResp resp) {
        // Only create() is run on the entry activity; onResp is then called directly. idle(0) lets
        // whatever it hands to the main activity reach the page before the caller reads lastJs.
        WXEntryActivity activity = Robolectric.buildActivity(entry).create().get();
        activity.onResp(resp);
        idle(0);
    }

    // ---- push alias

    @Test
    public void userInfoSetsAndLoginOutDeletesThePushAlias() {
        // The user info's id becomes the push alias, and loginOut clears the alias back to null.
        // Both are observed through the static alias field.
        post(main, "syncUserInfo", "{\"id\":\"u1001\"}", "u");
        assertEquals("u1001", JPushInterface.alias);
        post(main, "loginOut", "{\"id\":\"u1001\"}", "o");
        assertNull(JPushInterface.alias);
    }

    // ---- WeChat login, share and pay

    @Test
    public void weChatLoginCodeReachesThePage() throws Exception {
        // The code WeChat returns comes back to the page as actionResult under the callback id of
        // the request that started the login.
        post(main, "wxAuthLoginGetCode", "{}", "login");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "0a1B2c";
        weChatAnswers(WXEntryActivity.class, resp);

        JSONObject result = callbackResult(lastJs(main), "login");
        assertTrue(result.getBoolean("success"));
        assertEquals("0a1B2c", result.getString("actionResult"));

        // A second request with its own id, so the cancel answer is matched to login2 rather than
        // the finished login. A cancel reports failure with the app's cancel string as errorMsg.
        post(main, "wxAuthLoginGetCode", "{}", "login2");
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatAnswers(WXEntryActivity.class, cancelled);
        JSONObject refused = callbackResult(lastJs(main), "login2");
        assertFalse(refused.getBoolean("success"));
        assertEquals(main.getString(R.string.errcode_cancel), refused.getString("errorMsg"));
    }

    @Test
    public void shareChecksItsFieldsSendsTheRequestAndPassesTheAnswer() throws Exception {
        // A literal null payload, a title without webpageUrl, and a webpageUrl without title are
        // each answered with failure. Both webpageUrl and title are needed.
        post(main, "shareToWXSceneTimeline", "null", "s1");
        assertFalse(callbackResult(lastJs(main), "s1").getBoolean("success"));
        post(main, "shareToWXSceneTimeline", "{\"title\":\"年度报告\"}", "s2");
        assertFalse(callbackResult(lastJs(main), "s2").getBoolean("success"));
        post(main, "shareToWXSceneTimeline", "{\"webpageUrl\":\"http://127.0.0.1/r/1\"}", "s3");
        assertFalse(callbackResult(lastJs(main), "s3").getBoolean("success"));

        List<BaseReq> sent = new ArrayList<>();
        // Replaces the application's WeChat API with a dynamic proxy. It records each request
        // passed to sendReq and answers true to every method returning boolean, so any check the
        // share makes passes.
        BankApplication.application.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Methods with another return type get null. That is enough for the calls
                    // these shares make, since the test completes with both requests recorded.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // scene "0" is expected to become WXSceneTimeline and scene "1" WXSceneSession. The two
        // posts are recorded in order as entries 0 and 1.
        post(main, "shareToWXSceneTimeline", "{\"webpageUrl\":\"http://127.0.0.1/r/1\",\"title\":\"年度报告\",\"scene\":\"0\"}", "s4");
        post(main, "shareToWXSceneTimeline", "{\"webpageUrl\":\"http://127.0.0.1/r/1\",\"title\":\"年度报告\",\"scene\":\"1\"}", "s5");
        assertEquals(2, sent.size());
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("年度报告", timeline.message.title);
        // The share message must carry a non-empty thumbnail, even though the page sent none.
        assertTrue(timeline.message.thumbData.length > 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(1)).scene);

        // A single share answer arrives after two shares. It must be reported under the latest
        // share's callback id, s5.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        weChatAnswers(WXEntryActivity.class, resp);
        assertTrue(callbackResult(lastJs(main), "s5").getBoolean("success"));
    }

    @Test
    public void payNeedsWeChatAndItsAnswerReachesThePage() throws Exception {
        // Without the proxy, the WeChat check fails, so pay answers at once with code -3. The pay
        // callback id used here is the one the later pay answer is matched to.
        post(main, "callupWeiChatForPay", "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
                + "\"nonceStr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}", "pay");
        JSONObject notInstalled = callbackResult(lastJs(main), "pay");
        assertEquals("-3", notInstalled.getString("code"));
        assertEquals("未安装微信", notInstalled.getString("errorMsg"));

        controller.pause().stop(); // WeChat is in front while the user pays
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The pay answer arrives while the main activity is stopped, yet it is still reported
        // under the pay callback. After a further 1.5 s, the page also receives an
        // onPayResultFromNative call.
        weChatAnswers(WXPayEntryActivity.class, resp);
        JSONObject paid = callbackResult(lastJs(main), "pay");
        assertTrue(paid.getBoolean("success"));
        idle(1500);
        String notice = lastJs(main);
        assertTrue(notice.contains("window.YnetModel.onPayResultFromNative("));

        // Returning to the front must not deliver the pay notice a second time, so lastJs still
        // holds exactly the same string.
        controller.restart().resume();
        idle(0);
        assertEquals("the answer reaches the page once", notice, lastJs(main));
    }

    // ---- push messages

    private static void pushServerSends(String type, String... extras) {
        // Builds the intent the push receiver expects: ACTION_SERVER_MESSAGE for the app's own
        // package with a type extra. The varargs are name/value pairs, e.g. ("title", "新报告")
        // becomes putExtra("title", "新报告"), so an odd count would index past the end.
        Intent intent = new Intent(JPushMessageReceiver.ACTION_SERVER_MESSAGE).setPackage(app().getPackageName())
                .putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(intent);
        idle(0);
    }

    /**
     * True if any broadcast recorded on the application has this action.
     */
    private static boolean broadcastSent(String action) {
        for (Intent intent : shadowOf((android.app.Application) app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registrationIdIsStoredAndCustomMessagesAreRebroadcast() throws Exception {
        // A registration id is stored in preferences under registrationId and announced by a
        // register broadcast. getDeviceInfo later returns it to the page as registrationID.
        pushServerSends("register", "registrationId", "1a0018970a");
        assertEquals("1a0018970a", SharedPreferencesUtils.getInstence().getStringData(main, "registrationId", ""));
        assertTrue(broadcastSent("com.cf40.research.android.register"));
        post(main, "getDeviceInfo", "{}", "dev");
        assertEquals("1a0018970a", callbackResult(lastJs(main), "dev").getString("registrationID"));

        // A custom message is rebroadcast with its payload in the msg extra. The loop keeps the
        // last matching intent, so the newest rebroadcast is the one checked.
        pushServerSends("message", "message", "{\"kind\":\"refresh\"}");
        Intent rebroadcast = null;
        for (Intent intent : shadowOf((android.app.Application) app()).getBroadcastIntents()) {
            if ("com.cf40.research.android.message".equals(intent.getAction())) {
                rebroadcast = intent;
            }
        }
        assertNotNull(rebroadcast);
        assertEquals("{\"kind\":\"refresh\"}", rebroadcast.getStringExtra("msg"));
        assertEquals(app().getPackageName(), rebroadcast.getPackage()); // no other app receives it
    }

    /**
     * The push is passed to the page as a JSON string inside the JavaScript call, so its inner
     * quotes are escaped. For id 9, the call text must contain \"articleId\":\"9\" with literal
     * backslashes.
     */
    private void assertPageGetsPush(String articleId) {
        String js = lastJs(main);
        assertNotNull(js);
        assertTrue(js, js.contains("window.YnetModel.handleJpushMessage("));
        assertTrue(js, js.contains("\\\"articleId\\\":\\\"" + articleId + "\\\""));
        assertTrue(js, js.contains("\\\"title\\\":\\\"新报告\\\""));
        assertTrue(js, js.contains("\\\"content\\\":\\\"宏观月报已发布\\\""));
    }

    @Test
    public void arrivedNotificationReachesThePageThreeSecondsLater() {
        // Nothing reaches the page after 2.9 s, and the push has arrived by 3 s. The delay is
        // therefore three seconds, to within 100 ms.
        pushServerSends("arrived", "title", "新报告", "content", "宏观月报已发布", "extras", "{\"articleId\":\"9\"}");
        idle(2900);
        assertNull(lastJs(main));
        idle(100);
        assertPageGetsPush("9");
    }

    @Test
    public void notificationArrivingInTheBackgroundReachesThePageAfterResume() {
        // A push arriving while the activity is stopped is held: five seconds pass without a call
        // to the page. After resume, the same three-second delay applies before the page gets it.
        controller.pause().stop();
        pushServerSends("arrived", "title", "新报告", "content", "宏观月报已发布", "extras", "{\"articleId\":\"12\"}");
        idle(5000);
        assertNull(lastJs(main));

        controller.restart().resume();
        idle(3000);
        assertPageGetsPush("12");
    }

    @Test
    public void openedNotificationStartsMainActivity() {
        // Opening a notification starts MainActivity through the application, with the SDK's title
        // extra copied on. The page still gets the push three seconds later.
        pushServerSends("opened", "title", "新报告", "content", "宏观月报已发布", "extras", "{\"articleId\":\"5\"}");
        Intent started = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("新报告", started.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        idle(3000);
        assertPageGetsPush("5");
    }

    public static class Posted {
        final List<NotificationMessage> messages = new ArrayList<>();

        @Subscribe
        public void on(NotificationMessage message) {
            messages.add(message);
        }
    }

    @Test
    public void openedNotificationPayloadIsReportedAndItsExtrasPosted() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        // A tapped notification carries JMessageExtra JSON. The activity reports msg_id and
        // rom_type joined as "58546800/1", and posts n_extras as the notificationExtras string of
        // one NotificationMessage.
        Intent tapped = new Intent(app(), MainActivity.class).putExtra("JMessageExtra",
                "{\"msg_id\":\"58546800\",\"rom_type\":1,\"n_title\":\"新报告\",\"n_content\":\"宏观月报已发布\",\"n_extras\":{\"articleId\":\"3\"}}");
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        assertEquals(List.of("58546800/1"), JPushInterface.openedReports);
        assertEquals(1, posted.messages.size());
        assertEquals("{\"articleId\":\"3\"}", posted.messages.get(0).notificationExtras);
    }

    @Test
    public void notificationPermissionIsAskedOnceAWeekAndAGrantStartsPush() {
        idle(500); // 2 s after start
        // The request uses NotificationPermissionUtil's request code and asks for
        // POST_NOTIFICATIONS as the first permission.
        assertEquals(NotificationPermissionUtil.REQUEST_CODE_POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // A denial shows a hint toast and leaves push uninitialised. A grant with the same request
        // code shows a success toast and initialises push exactly once.
        main.onRequestPermissionsResult(NotificationPermissionUtil.REQUEST_CODE_POST_NOTIFICATIONS,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("如需接收资讯推送，可在设置中手动开启", ShadowToast.getTextOfLatestToast());
        assertEquals(0, JPushInterface.initCount);
        main.onRequestPermissionsResult(NotificationPermissionUtil.REQUEST_CODE_POST_NOTIFICATIONS,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("通知权限申请成功，可接收资讯推送", ShadowToast.getTextOfLatestToast());
        assertEquals(1, JPushInterface.initCount);

        // A second activity started right afterwards does not request the permission again, even
        // after 2 s. The fact that it was already asked must outlive the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void bootStartsThePushSdk() {
        // The boot broadcast initialises push once, with the application itself as the context
        // rather than an activity.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(1, JPushInterface.initCount);
        assertSame(app(), JPushInterface.initContext);
    }
}
