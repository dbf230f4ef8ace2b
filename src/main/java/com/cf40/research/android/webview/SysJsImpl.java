/*
 * Receives calls from web page scripts, each taking a string that is often JSON, and turns them
 * into native actions: title bar and login hand-offs, gesture password switching, dialing,
 * clipboard access, contact listing, photo upload and a date picker. Many methods only forward to
 * the BankWebViewListener given at construction. Others answer the page directly by building a
 * "javascript:" URL and passing it to handlerHelper.loadUrl. The rest start an activity, some for
 * a result under a request code from MainActivity. The constructor also reads the server address
 * from the "access_path" preferences into passRandomNumberUrl.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.cf40.research.android.R;
import com.cf40.research.android.activity.AvatarUploadActivity;
import com.cf40.research.android.activity.Baseactivity;
import com.cf40.research.android.activity.GestureEditActivity;
import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.activity.ShowDateActivity;
import com.cf40.research.android.bean.Gesture;
import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.config.URLConfig;
import com.cf40.research.android.listener.BankWebViewListener;
import com.cf40.research.android.manager.HandlerHelper;
import com.cf40.research.android.util.Logs;
import com.cf40.research.android.util.SharedPreferencesUtils;
import com.cf40.research.android.view.WaitDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class SysJsImpl {

    String tag = getClass().getName();

    private Activity act;

    private WebView webView;

    private HandlerHelper handlerHelper = null;
    private BankWebViewListener bankWebListener = null;

    String photoBase64;//证件照的base64
    WaitDialog dialog;

    WindowManager windowmanager = null;

    WindowManager.LayoutParams layoutparams = null;
    boolean recSucc = true;
    String idNumber = "";
    String name = "";
    String gender = "";
    String people = "";
    String year = "";
    String month = "";
    String day = "";
    String address = "";
    String authority = "";
    String validDate = "";
    String errorMsg = "";

    String tempPhotoBase64 = "";//临时传的个人图像头像upload转换的base64
    String methodName;

    SharedPreferences config;
    SharedPreferencesUtils shareSettingUtil;

    String ip;
    String port;
    String serverName;
    String passRandomNumberUrl;

    /**
     * Baseactivity.shareSettingUtil must already be set when this runs, because
     * selectGesturePassWord reads the copy taken here rather than the static field.
     */
    public SysJsImpl(Activity activity, HandlerHelper handlerHelper,
                     BankWebViewListener bankListener,  WebView webview) {
        webView = webview;
        act = activity;
        dialog = new WaitDialog(act, R.style.dialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(false);
        this.handlerHelper = handlerHelper;
        bankWebListener = bankListener;

        windowmanager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);

        // 设置配置文件
        shareSettingUtil = Baseactivity.shareSettingUtil;
        if (config == null) {
            config = act.getSharedPreferences("access_path", Context.MODE_PRIVATE);
            ip = config.getString("ip", URLConfig.SERVER_IP);
            port = config.getString("port", URLConfig.SERVER_PORT);
            serverName = config.getString("serverName", URLConfig.PROJECT_PATH);
            passRandomNumberUrl = "https://" + ip + ":" + port + "/" + serverName;
        }
    }


    /**
     * The raw string reaches the listener first, whatever its form. A reply {"success":true} goes
     * back only when the JSON has a callbackId. If the JSON is malformed, the title bar still gets
     * the string, but no callback is sent and the exception is dropped.
     */
    public void updateTitleBar(String tittleBarJson){
        bankWebListener.initTitleBar(tittleBarJson);

        // 新增回调机制处理
        try {
            JSONObject jsonObj = new JSONObject(tittleBarJson);
            if (jsonObj.has("callbackId")) {
                String callbackId = jsonObj.getString("callbackId");
                JSONObject result = new JSONObject();
                result.put("success", true);
                sendCallbackToJs(callbackId, result);
            }
        } catch (JSONException e) {
            // JSON解析异常空处理
        }

    }

    /**
     * 直接回传回调数据到 JS 环境
     */
    private void sendCallbackToJs(String callbackId, JSONObject result) {
        // The JSON is put in unquoted, so the page sees an object literal, while callbackId sits
        // inside single quotes. For example "cb1" gives
        // javascript:window.YnetModel._handleNativeCallback('cb1', {"success":true}, null).
        String escapedData = result.toString();
        String script = String.format(
                "javascript:window.YnetModel._handleNativeCallback('%s', %s, null)",
                callbackId, escapedData);
        handlerHelper.loadUrl(script);
    }

    /**
     * Uses the same listener method as updateTitleBar but never sends a callback.
     */
    public void updataTitle(String title){
        bankWebListener.initTitleBar(title);
    }

    public void toLogin(String userInfo){
        Logs.e("json",userInfo);
        bankWebListener.toLogin(userInfo);
    }

    /**
     * @param userInfo
     * @Description : 设置手势密码
     */
    public void selectGesturePassWord(String userInfo) {

        // Type 1 toggles the switch, 2 opens the editor, 3 reports the state, and any other value
        // does nothing. The switch is a boolean preference keyed by the phone number stored under
        // MBankConfig.phoneNumber, so each number has its own setting.
        Gson gson = new Gson();
        Type type = new TypeToken<Gesture>(){}.getType();
        Gesture gesture = gson.fromJson(userInfo, type);
        int gestureType = gesture.getType();
        //0:关闭手势密码; 1：打开手势密码
        boolean shareSwitch = shareSettingUtil.getBooleanData(act,
                shareSettingUtil.getStringData(act,MBankConfig.phoneNumber, ""), false);
        int switchFlag = shareSwitch ? 1 : 0;
        String js = gesture.getCallback();
        // XOR with 1 flips 0 and 1. If no gesture has been set yet, the editor opens instead and
        // nothing is stored. Otherwise, with the switch on (1), false is stored and the page gets
        // cb(0,0).
        if(gestureType == 1){
            //切换手势密码开关
            int newSwitchFlag = switchFlag^1;
            //先判断有没有设置过手势密码，没有则跳手势密码编辑页
            if(!shareSettingUtil.getBooleanData(act, MBankConfig.isFristSetGesture, false)){
                Intent intent = new Intent(act,GestureEditActivity.class);
                intent.putExtra("js",js);//将参数传给下一个界面
                intent.putExtra("index","1");
                act.startActivity(intent);
            }else {
                // (switchFlag^1)==1 is the same test as newSwitchFlag == 1.
                shareSettingUtil.putBooleanData(act,
                        shareSettingUtil.getStringData(act,MBankConfig.phoneNumber, ""), (switchFlag^1)==1?true:false);
                String scripturl = "javascript:"+js+"("+newSwitchFlag+","+"0"+")";
                handlerHelper.loadUrl(scripturl);
            }
        }else if(gestureType == 2){
            //设置手势密码，跳设置手势密码界面
            Intent intent = new Intent(act,GestureEditActivity.class);
            // Unlike type 1, this path always opens the editor, whatever isFristSetGesture holds,
            // and passes index "2" instead of "1".
            intent.putExtra("js",js);
            intent.putExtra("index","2");
            act.startActivity(intent);
        }else if(gestureType == 3){
            //获取手势密码状态
            String scripturl = "javascript:"+js+"("+switchFlag+","+"0"+")";
            // Only reports the current flag, 1 or 0, followed by 0; nothing is changed.
            handlerHelper.loadUrl(scripturl);
        }

    }

    /**
     * 打电话
     * @param phoneNumber
     */
    public  void callPhone(String phoneNumber) {
        //打开系统拨号界面
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
        // number is joined to "tel:" without encoding.
        act.startActivity(intent);
    }


    /**
     * //显示导航栏
     * @param navStyleVisible
     */
    public void showNavigationBar(String navStyleVisible){
        bankWebListener.showNavigationBar(navStyleVisible);
    }

    /**
     * //获取用户信息
     */
    public void getUserInfo(String js){
        bankWebListener.getUserInfo(js);
    }

    /**
     * //加密
     */
    public void getEncryption(String call){
        bankWebListener.getEncryption(call);
    }


    public void uploadPhoto(String data) {
        Intent intent = new Intent(act, AvatarUploadActivity.class);
        intent.putExtra("photoJson", data);
        // The JSON passes through unchanged as "photoJson". The outcome arrives in the activity's
        // result handling under MainActivity.IMAGE_COMPLETE.
        act.startActivityForResult(intent, MainActivity.IMAGE_COMPLETE);
    }

    /**
     * 复制
     * @param str
     */
    public void copy(String str){
        // The text is trimmed before copying, and the toast is shown every time.
        copyString(str,act);
        Toast.makeText(act, "已复制到剪贴板",Toast.LENGTH_SHORT).show();
    }

    /**
     *
     * 粘贴
     */
    public String paste(String str){
       // The argument is ignored; the trimmed clipboard text is returned, or "" when there is
       // none.
       return pasteString(act);
    }

    //复制文字到剪切板
    public static void copyString(String str,Context mContext ){
        ClipboardManager cmb = (ClipboardManager)mContext. getSystemService(Context. CLIPBOARD_SERVICE);
        // str must be non-null, since it is trimmed before it is stored.
        cmb.setText(str.trim());
    }
    //从剪切板读取文字
    public static String pasteString(Context mContext ){
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context. CLIPBOARD_SERVICE);
        CharSequence text = cmb.getText();
        // getText is null when the clipboard is empty or holds no text.
        if (text == null) {
            return "";
        }
        String content = text.toString().trim();
        return content;
    }

    /**
     * 读取联系人信息
     * @param callback
     */
    public void readContacts(String callback) {
        //新建一个json数组，里面包含联系人的名字电话和key
        JSONArray jsonArray = new JSONArray();
        // 查询联系人数据
        Cursor cursor = act.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
                { "display_name", "sort_key", "data1" }, null, null,
                "sort_key");
        // Each Phone row is one number, so a contact with two numbers can appear twice. Rows come
        // ordered by sort_key, which is the order the page receives.
        try {
            // 循环遍历
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(
                            "data1"));

                    // Keeps numbers of at least 11 characters that don't start with "0". A
                    // 10-character number is dropped, and so is an 11-character one beginning with
                    // "0".
                    if (phoneNumber != null && phoneNumber.length()>= 11 && !phoneNumber.startsWith("0") ) {
                        // 取得联系人名字
                        int nameFieldColumnIndex = cursor.getColumnIndex("display_name");
                        String contact = cursor.getString(nameFieldColumnIndex);
                        // Index 1 is sort_key, following the projection order display_name,
                        // sort_key, data1.
                        String key = cursor.getString(1);
                        key= getSortKey(key);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name",contact);
                        jsonObject.put("phone",phoneNumber);
                        jsonObject.put("key",key);
                        jsonArray.put(jsonObject);
                    }
                }
                Logs.e("联系人信息", jsonArray.toString());
                // The callback runs only when the cursor is non-null. With no matching rows it
                // receives an empty array []. The array is inserted as a JS literal.
                handlerHelper.loadUrl("javascript:" + callback + "(" + jsonArray + ")");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Takes the first character upper-cased and keeps it only if it is A–Z. For example "zhang"
     * gives "Z", "3abc" gives "#", and null or "" gives "#".
     */
    private String getSortKey(String string){
            String strTemp = string == null || string.isEmpty() ? "#" : string.substring(0, 1).toUpperCase();
            if (!strTemp.matches("[A-Z]")) { // 如果不是A-Z则按所有字符同组
                strTemp = "#";
            }
        return strTemp;
    }

    //   打开日期选择弹窗
    //   data:日期字符串的 JSON 格式。例:{"text":"2015-01-26 19:18","callback":" xx_picker_callback","format":"yyyy-MM-dd HH:mm","min": "2007-06-16 10:04","max": "2021-11-27 05:08"}
    //   format:时间格式,
    //   min:最小日期,
    //   max:最大日期,
    //   text:当前时间,
    //   callback:完成方法名称
    //   返回json字符串格式 {"text":"2015-01-26 19:18","callback":" xx_picker_callback"}
    public void openDatePicker(String data){
        String initDateTime = "";
        String callback = "";
        String min = "";
        String max = "";
        String format = "";
        // getString throws at the first missing key, so every later field keeps "". For example,
        // without "min" the text and callback are set but min, max and format stay empty. The
        // picker is still started.
        try {
            JSONObject jsonObject = new JSONObject(data);
            initDateTime = jsonObject.getString("text");
           callback = jsonObject.getString("callback");
            min = jsonObject.getString("min");
            max= jsonObject.getString("max");
            format = jsonObject.getString("format");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(act, ShowDateActivity.class);
        intent.putExtra("initDateTime", initDateTime);
        intent.putExtra("format", format);
        intent.putExtra("min", min);
        intent.putExtra("max", max);
        intent.putExtra("callback", callback);
        // The chosen date comes back through the activity's result handling under
        // MainActivity.GET_DATE, with the callback name sent as an extra.
        act.startActivityForResult(intent, MainActivity.GET_DATE);
    }


}
