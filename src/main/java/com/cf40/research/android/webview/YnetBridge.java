/*
 * Connects JavaScript in a web page to native Android features. The page posts a JSON message to
 * postMessage, which looks up the method name in a table that setupMethodHandlers fills, then runs
 * the matching handler with the message's data and callback id. Handlers in this class reply
 * through sendResultToCallback, which evaluates window.YnetModel._handleNativeCallback on the main
 * thread. WeChat login, share and payment requests save their callback id in tempCallbackId, and
 * the public result methods answer that saved id later. Audio events from AudioPlayManager keep
 * playModelMap, a cache of PlayModel state per audio id, up to date.
 */
package com.cf40.research.android.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.cf40.research.android.R;
import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.application.BankApplication;
import com.cf40.research.android.bean.PlayModel;
import com.cf40.research.android.cache.DownLoadManager;
import com.cf40.research.android.manager.AudioPlayManager;
import com.cf40.research.android.manager.HandlerHelper;
import com.cf40.research.android.util.FileUtil;
import com.cf40.research.android.util.ImageUtil;
import com.cf40.research.android.util.Logs;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.util.Util;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * YnetBridge - WebView 中 JS 到 Android 的桥梁
 * 处理来自网页 JS 的方法调用
 */
public class YnetBridge {
  private static final String TAG = "YnetBridge";
  /**
   * Used for the API objects built in this class and as the appId of payment requests.
   */
  private static final String APPID = "YOUR_WX_APP_ID";

  private Activity mActivity;

  //用于实现音频播放的管理类
  private AudioPlayManager audioPlayManager;
  /**
   * Cache of playback state per audio id. syncPlayMap replaces it with AudioPlayManager's full
   * snapshot after each play command, and the event callbacks patch single entries between
   * snapshots.
   */
  private Map<String,PlayModel> playModelMap=new HashMap<>();

  private WebView mWebView;
  /**
   * Maps the method name sent by the page to its handler. It is filled once in the constructor and
   * emptied by cleanup, after which every postMessage call is answered as an unknown method.
   */
  private Map<String, BridgeHandler> mMethodHandlers;
  private TextToSpeech textToSpeech;
  private BackHandler mBackHandler;//返回管理类
  private SysJsImpl mSysJsImpl;//日期、手势、电话、相册
  private HandlerHelper mHandlerHelper;
  private int mCallbackIdCounter = 0;
  /**
   * Callback id of the latest WeChat login, share or payment request. The SDK responses arrive
   * separately from the request, so the result methods answer this id. A second request made
   * before the first returns takes over the slot.
   */
  private String tempCallbackId = "";
  /**
   * Edge length in pixels of the square share thumbnail.
   */
  private static final int THUMB_SIZE = 150;
  /**
   * Static, so the sequence numbers passed to JPush alias calls keep rising across all bridge
   * instances; each set or delete alias call uses up one value.
   */
  private static int sequence=1;  // 序列号生成器

  /**
   * Builds the handler table first, then takes AudioPlayManager.getInstance and routes its three
   * event callbacks into the state, error and progress handlers below.
   */
  public YnetBridge(Activity activity, WebView webView, HandlerHelper helper) {
    this.mActivity = activity;
    this.mWebView = webView;
    this.mHandlerHelper = helper;
    this.playModelMap=new HashMap<>();
    this.mBackHandler = new BackHandler(activity, webView);
    this.mSysJsImpl = new SysJsImpl(activity, helper, null, webView);
    setupMethodHandlers();

    // 初始化音频播放管理器

    audioPlayManager = AudioPlayManager.getInstance(this.mActivity);
    // 设置事件监听器
    audioPlayManager.setEventListener(new AudioPlayManager.PlaybackEventListener() {
      @Override
      public void onPlayStateChanged(String audioId, String state, int progress) {
        handlePlayStateChange(audioId, state, progress);
      }

      @Override
      public void onPlayError(String audioId, String error) {
        handlePlayError(audioId, error);
      }

      @Override
      public void onPlayProgressUpdate(String audioId, int progress) {
        handleProgressUpdate(audioId, progress);
      }
    });
    Logs.d(TAG, "YnetBridge initialized");
  }

  /**
   * Requires non-empty id and text; play is passed through unchanged. If data is missing,
   * optString throws a NullPointerException and the catch answers with 参数有误. For example,
   * {"id":"a1","text":"hello"} hands the command over, resyncs the cache and replies code 0 at
   * once, before any playback event.
   */
  private void handlePlayAudio(JSONObject data, String callbackId) {
    try {
      String id = data.optString("id", "");
      String text = data.optString("text", "");
      String play = data.optString("play", "");
      if(id.isEmpty() || text.isEmpty()) {
        sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","参数不全"));
        return;
      }
      Log.d(TAG, "handlePlayAudio - id: " + id + ", play: " + play);
      audioPlayManager.handlePlayCommand(id, text, play);
      syncPlayMap();
      sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
    } catch (Exception e) {
      Log.e(TAG, "handlePlayAudio error", e);
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","参数有误"));
    }
  }
  /**
   * Clears the map before copying, so ids the manager no longer tracks drop out of the cache
   * instead of lingering.
   */
  private void syncPlayMap() {
    Map<String, PlayModel> states = audioPlayManager.getAllPlayStates();
    playModelMap.clear();
    playModelMap.putAll(states);
    Log.d(TAG, "syncPlayMap - size: " + playModelMap.size());
  }

  /**
   * Checks the local cache first and falls back to AudioPlayManager, caching a hit so later events
   * for the same id skip the manager. Returns null when neither knows the id.
   */
  private PlayModel getPlayState(String audioId) {
    // 1. 先从播放列表中查找
    PlayModel state = playModelMap.get(audioId);

    // 2. 如果找不到，从 AudioPlayManager 中查找
    if (state == null) {
      state = audioPlayManager.getPlayState(audioId);
      if (state != null) {
        // 3. 放入播放列表缓存
        playModelMap.put(audioId, state);
      }
    }

    return state;
  }


  /**
   * Maps the state word to the paly flag: playing gives 1, paused gives 0 and any other word gives
   * -1. Ids unknown to both the cache and the manager are not stored, but they are still passed to
   * notifyPlayStateToFrontend.
   */
  private void handlePlayStateChange(String audioId, String state, int progress) {
    Log.d(TAG, "Play state changed - id: " + audioId + ", state: " + state + ", progress: " + progress);
    // 更新播放列表中的状态
    PlayModel playModel = getPlayState(audioId);
    if (playModel != null) {
      playModel.paly = state.equals("playing") ? "1" : state.equals("paused") ? "0" : "-1";
      playModel.hasReadProgress = String.valueOf(progress);
      playModelMap.put(audioId, playModel);
    }
    // 通知前端（可选）
    notifyPlayStateToFrontend(audioId, state, progress);
  }
  /**
   * Only updates ids already in the cache, without the manager fallback that state changes use.
   * Progress is forwarded only on multiples of ten, so 30 goes out and 35 does not, and this check
   * runs even when the id is not cached.
   */
  private void handleProgressUpdate(String audioId, int progress) {
    PlayModel state = playModelMap.get(audioId);
    if (state != null) {
      state.hasReadProgress = String.valueOf(progress);
      playModelMap.put(audioId, state);
    }

    // 可选：每隔一定进度通知前端
    if (progress % 10 == 0) {
      notifyProgressToFrontend(audioId, progress);
    }
  }

  /**
   * Starts WeChat authorization and sends no reply itself. The page gets the outcome only when
   * wxAuthResultBackTojs is called with the SDK response, using the saved callback id.
   */
  private void wxAuthLoginGetCode(Activity activity, JSONObject data, String callbackId) {
    tempCallbackId = callbackId;
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "DEMO";
    IWXAPI resultApi = WXAPIFactory.createWXAPI(activity, APPID, true);
    resultApi.sendReq(req);
  }

  /**
   * Requires webpageUrl and title; description may be empty and scene defaults to 0. Every failure
   * replies with the same message. Nothing is sent on success here, because wxResultBackTojs
   * answers later.
   */
  private void shareToWXSceneTimeline(Activity activity, JSONObject data, String callbackId) {
    tempCallbackId = callbackId;
    if(data==null){
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1",
              "参数错误：data 不能为空"));
      return ;
    }
    String url="";
    String title="";
    String des="";
    String scene="";
    try {
         url = data.optString("webpageUrl", "");
         title = data.optString("title", "");
         des = data.optString("description", "");
         scene = data.optString("scene", "0");

    }catch (Exception e){
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1",
              "参数错误：data 不能为空"));
      return;
    }
    if(TextUtils.isEmpty(url)){
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1",
              "参数错误：data 不能为空"));
      return;
    }
    if(TextUtils.isEmpty(title)){
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1",
              "参数错误：data 不能为空"));
      return;
    }
    if(TextUtils.isEmpty(des)){
      des="";
    }
    try {
      WXWebpageObject webpage = new WXWebpageObject();
      webpage.webpageUrl = url;
      WXMediaMessage msg = new WXMediaMessage(webpage);
      msg.title = title;
      msg.description = des;
      // The thumbnail is the launcher icon scaled to a THUMB_SIZE square. The source bitmap is
      // recycled once the scaled copy exists, so it must not be used after this point.
      Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
      Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
      bmp.recycle();
      msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      req.transaction = buildTransaction("webpage");
      req.message = msg;
      // Scene 0, which is also the default, selects the timeline scene; any other value, such as
      // 1, selects the session scene.
      if("0".equals(scene)) {//分享到朋友圈
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

      }else{//分享到朋友
        req.scene = SendMessageToWX.Req.WXSceneSession;
      }
      // Sent through the application-wide API object instead of one built here with APPID.
      BankApplication.application.api.sendReq(req);
    }catch (Exception e){
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1",
              "参数错误：data 不能为空"));
    }

  }

  //微信授权登录成功之后的回调
  public void wxAuthResultBackTojs(SendAuth.Resp data){
    // Maps the SDK error code to a string resource; codes other than the four listed, such as
    // ERR_SENT_FAILED, get errcode_unknown. The authorization code goes in the data field, and the
    // reply goes to the id saved by the last WeChat request.
    boolean isSuccess = data.errCode == BaseResp.ErrCode.ERR_OK;
    int errCode = data.errCode;
    // 构建状态消息
    int result = 0;
    switch (errCode) {
      case BaseResp.ErrCode.ERR_OK:
       result = R.string.errcode_success;
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
       result = R.string.errcode_cancel;
        break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
       result = R.string.errcode_deny;
        break;
      case BaseResp.ErrCode.ERR_UNSUPPORT:
       result = R.string.errcode_unsupported;
        break;
      default:
       result = R.string.errcode_unknown;
        break;
    }
    String statusMessage = mActivity.getString(result);
    JSONObject result2Js = Util.buildResultJson(isSuccess, tempCallbackId, data.code, "" + data.errCode, statusMessage);
    sendResultToCallback(tempCallbackId, result2Js);
  }
  //微信分享
  public void wxResultBackTojs(SendMessageToWX.Resp data){
    // Uses the same mapping as login, but leaves the data field empty. Answers the id saved by the
    // share request, or by any WeChat request made after it.
    boolean isSuccess = data.errCode == BaseResp.ErrCode.ERR_OK;
    int errCode = data.errCode;
    // 构建状态消息
    int result = 0;
    switch (errCode) {
      case BaseResp.ErrCode.ERR_OK:
        result = R.string.errcode_success;
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        result = R.string.errcode_cancel;
        break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        result = R.string.errcode_deny;
        break;
      case BaseResp.ErrCode.ERR_UNSUPPORT:
        result = R.string.errcode_unsupported;
        break;
      default:
        result = R.string.errcode_unknown;
        break;
    }
    String statusMessage = mActivity.getString(result);
    JSONObject result2Js = Util.buildResultJson(isSuccess, tempCallbackId,"",""+data.errCode,statusMessage);
    sendResultToCallback(tempCallbackId, result2Js);
  }

  /**
   * A null type gives just the current milliseconds, for example 12345; otherwise the type is put
   * in front, for example webpage12345.
   */
  private String buildTransaction(String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();

  }

  /**
   * Removes the id from the cache so the next lookup goes back to AudioPlayManager.
   */
  private void handlePlayError(String audioId, String error) {
    Log.e(TAG, "Play error - id: " + audioId + ", error: " + error);
    playModelMap.remove(audioId);
    // 通知前端（可选）
    notifyErrorToFrontend(audioId, error);
  }

  /**
   * Each lambda implements BridgeHandler. data is null when the message had no data object, and
   * handlers that use it then throw into postMessage's generic catch.
   */
  private void setupMethodHandlers() {
    mMethodHandlers = new HashMap<>();
    //微信相关
    // 用户登录
    mMethodHandlers.put("wxAuthLoginGetCode", (data, callbackId) -> {
      wxAuthLoginGetCode(mActivity, data, callbackId);
    });

    // 微信分享
    mMethodHandlers.put("shareToWXSceneTimeline", (data, callbackId) -> {
        shareToWXSceneTimeline(mActivity,data,callbackId);
    });
    // 获取设备信息
    mMethodHandlers.put("getDeviceInfo", (data, callbackId) -> {
      handleGetDeviceInfo(data, callbackId);
    });
    //微信支付
    mMethodHandlers.put("callupWeiChatForPay",(data,callbackId)->{
      handleCallupWeiChatForPay(data,callbackId);
    });


    // PDF加载
    mMethodHandlers.put("loadPdf", (data, callbackId) -> {
      handleLoadPdf(data, callbackId);
    });
    //系统级上报用户id
    mMethodHandlers.put("syncUserInfo", (data, callbackId) -> {
      handleSyncUserInfo(data, callbackId);
    });
    //系统级退出清除用户id
    mMethodHandlers.put("loginOut", (data, callbackId) -> {
      handleLoginOut(data, callbackId);
    });
    // 清理WebView缓存
    mMethodHandlers.put("webviewCleanUp", (data, callbackId) -> {
      handleWebviewCleanUp(data, callbackId);
    });

    // 音频播放控制
    mMethodHandlers.put("playAudio", (data, callbackId) -> {
      handlePlayAudio(data, callbackId);
    });

    // 返回管理
    mMethodHandlers.put("onBackAllowed", (data, callbackId) -> {
      // The four back-navigation commands pass straight to BackHandler and reply success as soon
      // as the call returns.
      mBackHandler.onBackAllowed();
      sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
    });

    mMethodHandlers.put("onBackDenied", (data, callbackId) -> {
      mBackHandler.onBackDenied();
      sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
    });

    mMethodHandlers.put("webViewGoBack", (data, callbackId) -> {
      mBackHandler.webViewGoBack();
      sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
    });

    mMethodHandlers.put("setBackHandled", (data, callbackId) -> {
      mBackHandler.setBackHandled();
      sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
    });

    // 相册选择
    mMethodHandlers.put("selectPhotosAlbum", (data, callbackId) -> {
      // The photo, date, gesture and phone commands send no reply here. They pass the page's own
      // callback name or the whole data string to SysJsImpl instead.
      mSysJsImpl.uploadPhoto(data.optString("callback"));
    });

    // 日期选择
    mMethodHandlers.put("selectDatePicker", (data, callbackId) -> {
      mSysJsImpl.openDatePicker(data.toString());
    });

    // 手势设置
    mMethodHandlers.put("gestureSetting", (data, callbackId) -> {
      mSysJsImpl.selectGesturePassWord(data.toString());
    });

    // 选择Tabbar
    mMethodHandlers.put("selectTabbar", (data, callbackId) -> {

    });

    // 获取位置
    mMethodHandlers.put("getLocation", (data, callbackId) -> {
      // Stores the location before posting lbsLocation, so the stored values are ready when it
      // runs. This lookup, geocoder call included, runs on the calling bridge thread and not on
      // the UI thread.
      storeLastLocation();
      // lbsLocation loads into the WebView, which only takes calls on the UI thread
      mActivity.runOnUiThread(() -> mHandlerHelper.getPresenter().lbsLocation(data.optString("callback")));
    });


    // 拨打电话
    mMethodHandlers.put("makePhoneCall", (data, callbackId) -> {
      mSysJsImpl.callPhone(data.optString("phoneNumber"));
    });
  }

  /**
   * 有定位权限时，把设备最后已知位置存到 Presenter.lbsLocation 读取的键下
   */
  private void storeLastLocation() {
    // Either fine or coarse permission is enough. With neither, nothing is stored and any values
    // stored earlier stay as they were.
    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    // A GPS fix is preferred, and the network provider is used only when GPS has none. With
    // neither, the method returns before writing anything.
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (location == null) {
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
    if (location == null) {
      return;
    }
    // Coordinates are written before geocoding, so they are saved even when the address lookup
    // fails.
    SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstence();
    prefs.putStringData(mActivity, "LAST_LOCAL_LATITUDE", String.valueOf(location.getLatitude()));
    prefs.putStringData(mActivity, "LAST_LOCAL_LONGITUDE", String.valueOf(location.getLongitude()));
    Address address = null; // with none found, the place is stored empty
    // Only the first geocoder match is used. An IOException is logged and leaves province, city
    // and district empty.
    try {
      List<Address> addresses = new Geocoder(mActivity, Locale.getDefault())
              .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (addresses != null && !addresses.isEmpty()) {
        address = addresses.get(0);
      }
    } catch (IOException e) {
      Log.e(TAG, "Geocoder failed", e);
    }
    prefs.putStringData(mActivity, "LAST_LOCAL_PROVINCE", address == null ? "" : address.getAdminArea());
    prefs.putStringData(mActivity, "LAST_LOCAL_CITY", address == null ? "" : address.getLocality());
    prefs.putStringData(mActivity, "LAST_LOCAL_DISTRICT", address == null ? "" : address.getSubLocality());
  }

  /**
   * JavaScript 接口
   */
  @JavascriptInterface
  public void postMessage(String message) {
    Logs.e(TAG, "收到JS消息: " + message);
    String callbackId = null; // known once the message parses, so a failing handler answers its caller
    try {
      // Expects {"method":...,"data":{...},"callbackId":...}. For example,
      // {"method":"playAudio","data":{"id":"a1","text":"hi"},"callbackId":"cb7"} runs
      // handlePlayAudio with callback cb7. A missing data gives null and a missing callbackId
      // gives an empty string.
      JSONObject json = new JSONObject(message);

      String method = json.optString("method");
      JSONObject data = json.optJSONObject("data");
      callbackId = json.optString("callbackId");

      // An empty method and an unknown method get the same failure reply.
      if (method.isEmpty()) {
        sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","Method is required"));
        return;
      }

      BridgeHandler handler = mMethodHandlers.get(method);
      if (handler != null) {
        // Handlers run synchronously on the thread that called postMessage; those that touch the
        // WebView switch to the main thread themselves.
        handler.handle(data, callbackId);
      } else {
        sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","Method is required"));
      }
    } catch (JSONException e) {
      // Text that fails to parse has no callback id, so the reply is addressed to the string null.
      sendResultToCallback(null, Util.buildResultJson(false, null, "", "-1","Invalid message format"));
    } catch (Exception e) {
      // Any other exception from a handler, such as a missing id in syncUserInfo, is answered
      // using the callback id that was already parsed.
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","Invalid message format"));
    }
  }

  /**
   * 处理PDF加载
   */
  private void handleLoadPdf(JSONObject data, String callbackId) {
    // Requires the activity to be a MainActivity; otherwise the cast throws and postMessage sends
    // the generic failure reply.
    Toast.makeText(mActivity, "下载中", Toast.LENGTH_SHORT).show();
    ((MainActivity) mActivity).showLoading("下载中");
    // The download receiver is unregistered before the request and registered again after it, and
    // each step looks the manager up through getInstance.
    DownLoadManager.getInstance(mActivity, mWebView).unregisterDownloadReceiver();
    DownLoadManager.getInstance(mActivity, mWebView).
            handleLoadPdf(data, callbackId);
    DownLoadManager.getInstance(mActivity, mWebView).registerDownloadReceiver();
  }


  /**
   * 处理WebView缓存清理
   */
  private void handleWebviewCleanUp(JSONObject data, String callbackId) {
    // Runs on the UI thread because it works on the WebView. When clearing fails, the reply
    // carries the exception message.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // 使用 FileUtil 中的 clearWebViewCache 方法清理缓存
          FileUtil.clearWebViewCache(mActivity, mWebView);
          // 发送成功结果
          JSONObject result = Util.buildResultJson(
                  true,
                  callbackId,
                  "",
                  "0",
                  "WebView缓存清理成功"
          );
          sendResultToCallback(callbackId, result);

          Logs.d(TAG, "WebView缓存清理完成");
        } catch (Exception e) {
          Log.e(TAG, "清理WebView缓存失败", e);
          JSONObject result = Util.buildResultJson(
                  false,
                  callbackId,
                  "",
                  "-1",
                  "清理失败：" + e.getMessage()
          );
          sendResultToCallback(callbackId, result);
        }
      }
    });
  }
  /**
   * 系统级别上报用户id
   */
  private void handleSyncUserInfo(JSONObject data, String callbackId) {
    // id must be present: a missing key becomes a RuntimeException, which postMessage answers as
    // an invalid message. An empty id skips setting the JPush alias but still replies success.
    String  result="";
    try {
       result= data.getString("id");
    }catch (JSONException e){
      throw new RuntimeException(e);
    }
    if (!TextUtils.isEmpty(result)) {
      JPushInterface.setAlias(mActivity, sequence++, result);
    }
    Log.e(TAG, "登录成功"+data.toString());
    sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
  }

  //系统级清除用户id
  private void handleLoginOut(JSONObject data, String callbackId){
    try {
      // The id value is not used, but a missing id fails the call the same way as in syncUserInfo.
      // The alias is deleted with the next sequence number.
      data.getString("id");
    }catch (JSONException e){
      throw new RuntimeException(e);
    }
    JPushInterface.deleteAlias(mActivity,sequence++);
    Log.e(TAG, "退出登录成功"+data.toString());
    sendResultToCallback(callbackId, Util.buildResultJson(true, callbackId, "", "0"));
  }

  /**
   * First checks that WeChat is installed (code -3), then requires all five payment fields to be
   * present and non-empty (code -1). No reply is sent here on success; payResultToH5 answers the
   * saved callback id when the SDK reports the result.
   */
  private void handleCallupWeiChatForPay(JSONObject data,String callbackId){
    tempCallbackId = callbackId;
    String appId = APPID;
    IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appId);
    api.registerApp(appId);
    if (!api.isWXAppInstalled()) {
      sendResultToCallback(callbackId,
              Util.buildResultJson(false, callbackId, "", "-3","未安装微信"));
      return;
    }
    String partnerid = null;
    String sign = null;
    String prepayid = null;
    String noncestr = null;
    String timestamp = null;
    try {
      partnerid = data.getString("partnerId");
      sign = data.getString("sign");//微信支付签名
      prepayid = data.getString("prepayId");
      noncestr = data.getString("nonceStr");
      timestamp=data.getString("timeStamp");


    } catch (Exception e) {
      //拿不到微信支付的信息，告知页面后返回
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","参数错误"));
      return;
    }
    if (TextUtils.isEmpty(partnerid) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(prepayid) || TextUtils.isEmpty(noncestr) || TextUtils.isEmpty(timestamp)) {
      sendResultToCallback(callbackId, Util.buildResultJson(false, callbackId, "", "-1","参数错误"));
      return;
    }
    PayReq req = new PayReq();
    req.appId = appId;
    req.partnerId = partnerid;
    req.sign = sign;
    req.prepayId = prepayid;
    // A fixed value, not read from the page data.
    req.packageValue = "Sign=WXPay";
    req.nonceStr = noncestr;
    req.timeStamp = timestamp;
    api.sendReq(req);


  }


  //微信回调支付结果
  public void payResultToH5(PayResp data){
    // Sends the result twice: once to the saved callback id straight away, and again 1500 ms later
    // through otherCallBack2PayResult. The data field holds the local time formatted as yyyy-MM-dd
    // HH:mm:ss. Codes other than the four listed leave the message empty.
    boolean isSuccess = data.errCode == BaseResp.ErrCode.ERR_OK;
    int errCode = data.errCode;
    // 构建状态消息
    String statusMessage = "";
    switch (errCode) {
      case BaseResp.ErrCode.ERR_OK:
        statusMessage = "支付成功";
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        statusMessage = "用户取消支付";
        break;
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
      case BaseResp.ErrCode.ERR_SENT_FAILED:
        statusMessage = "支付失败";
        break;
      default:
        statusMessage = "";
    }
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    String timestamp = formatter.format(new Date());

    //  通过Log日志输出
    Log.d("Time", timestamp);

    JSONObject result2Js = Util.buildResultJson(isSuccess, tempCallbackId, timestamp, "" + data.errCode, statusMessage);


    sendResultToCallback(tempCallbackId, result2Js);
    //延迟1.5秒再回调js结果
    Handler handler = new Handler(Looper.getMainLooper());
    // Posted on the main looper, so the delayed call reaches the WebView on the UI thread.
    handler.postDelayed(()->{
      otherCallBack2PayResult(result2Js);
    }, 1500);

  }

  //其他地方回调支付结果
  private void otherCallBack2PayResult(JSONObject data){
    // The result is passed as a quoted JSON string, not as an object, so onPayResultFromNative
    // receives text it has to parse. The typeof guard makes the script do nothing when the page
    // has not defined that hook.
    String methodCode = String.format(
            "if (window.YnetModel && " +
                    "typeof window.YnetModel.onPayResultFromNative === 'function') {" +
                    "   window.YnetModel.onPayResultFromNative(%s, function(result) {" +
                    " console.log('回调结果：', result); });" +
                    "}",
            JSONObject.quote(data.toString())
    );
    if(mWebView==null) return;
    mWebView.evaluateJavascript(methodCode, null);
  }


  /**
   * 处理获取设备信息
   */
  private void handleGetDeviceInfo(JSONObject data, String callbackId) {
    ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
    // 获得应用的名称
    String appName = mActivity.getString(applicationInfo.labelRes);

    // 获取屏幕信息
    DisplayMetrics dm = new DisplayMetrics();
    mActivity.getWindowManager().getDefaultDisplay()
            .getMetrics(dm);

    // 获取时区
    TimeZone timeZone = TimeZone.getDefault();

    // 构建设备信息
    JSONObject deviceInfo = new JSONObject();
    // If something fails partway, the fields already added are kept and the partial object is
    // still sent.
    try {
      IWXAPI api = WXAPIFactory.createWXAPI(mActivity,  APPID);
      // 判断是否安装了微信
      boolean isWXAppInstalled = api.isWXAppInstalled();
      deviceInfo.put("isWXAppInstalled", isWXAppInstalled);

      // 设备型号
      deviceInfo.put("deviceModel", android.os.Build.MODEL);
      // 设备名称
      deviceInfo.put("deviceName",
              android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
      // 系统名称
      deviceInfo.put("systemName", "Android");
      // 系统版本
      deviceInfo.put("systemVersion", android.os.Build.VERSION.RELEASE);
      // 屏幕宽度
      deviceInfo.put("screenWidth", dm.widthPixels);
      // 屏幕高度
      deviceInfo.put("screenHeight", dm.heightPixels);
      // 屏幕缩放比例
      deviceInfo.put("screenScale", dm.density);
      // 应用版本
      deviceInfo.put("appVersion", "1.0.3");
      // 应用包名
      deviceInfo.put("bundleId", mActivity.getPackageName());
      // 平台标识
      deviceInfo.put("platform", "Android");
      // 语言
      deviceInfo.put("language", Locale.getDefault().getLanguage());
      // 成功标志
      deviceInfo.put("success", true);
      // 错误码
      deviceInfo.put("code", "0");
      //极光推送的注册ID
      deviceInfo.put("registrationID",SharedPreferencesUtils.getInstence().
              getStringData(
                      mActivity.getApplicationContext(),
                      "registrationId",
                      ""));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Sent as built rather than through buildResultJson, so success and code sit next to the
    // device fields.
    sendResultToCallback(callbackId, deviceInfo);
  }

  /**
   * 发送结果回前端
   */
  private void sendResultToCallback(String callBackId, JSONObject resultData) {
    // Does nothing when there is no WebView or no result. The id is quoted as a JS string, so null
    // becomes "null", and the result object is inserted as a literal. For example, cb7 with
    // {"success":true} gives window.YnetModel._handleNativeCallback("cb7", {"success":true},
    // null). The call is posted to the main looper because bridge methods run off the UI thread
    // and WebView calls must happen on it.
    if (this.mWebView == null ) {
      return;
    }
    if(resultData == null) {
      return;
    }
    String script = String.format(
            "window.YnetModel._handleNativeCallback(%s, %s, null)",
            JSONObject.quote(String.valueOf(callBackId)),
            resultData.toString()
    );
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(() -> {
      mWebView.evaluateJavascript(script, null);
      Logs.d(TAG, "Sent result to callback: " + callBackId);
    });
  }

  private void notifyPlayStateToFrontend(String audioId, String state, int progress) {
  }

  private void notifyProgressToFrontend(String audioId, int progress) {
  }

  private void notifyErrorToFrontend(String audioId, String error) {
  }

  /**
   * The signature shared by every entry in mMethodHandlers; data may be null and callbackId may be
   * empty.
   */
  interface BridgeHandler {
    void handle(JSONObject data, String callbackId);
  }

  /**
   * After this, the bridge answers every method as unknown. The download receiver is unregistered
   * before the shared DownLoadManager.instance is dropped.
   */
  public void cleanup() {
    mMethodHandlers.clear();
    DownLoadManager.getInstance(mActivity, mWebView).
            unregisterDownloadReceiver();
    DownLoadManager.instance = null;
    Logs.d(TAG, "YnetBridge cleaned up");

  }
}
