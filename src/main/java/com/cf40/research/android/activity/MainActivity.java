/*
 * Hosts the app's single web view behind a welcome layer. intData builds the start URL from stored
 * preferences, loads it through HandlerHelper, and swaps the welcome layer for the main layout
 * after 1500 ms. Results from the file chooser, the photo, date and contact screens, back presses,
 * push notifications and WeChat share, login or pay responses are turned into JavaScript calls or
 * bridge calls on the loaded page. Static flags outlive the instance and are reset in onDestroy.
 * EventBus registration spans onStart to onDestroy so that pushes received in the background can
 * be stored and replayed on onResume.
 */
package com.cf40.research.android.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import com.cf40.research.android.R;
import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.config.URLConfig;
import com.cf40.research.android.jpush.NotificationPermissionUtil;
import com.cf40.research.android.jpush.OpenClickManager;
import com.cf40.research.android.listener.KeyboardHeightListener;
import com.cf40.research.android.listener.MPCallBack;
import com.cf40.research.android.manager.HandlerHelper;
import com.cf40.research.android.util.AppUtil;
import com.cf40.research.android.util.AsyncBitmapLoader;
import com.cf40.research.android.util.Logs;
import com.cf40.research.android.util.NavigationBarHelper;
import com.cf40.research.android.util.Util;
import com.cf40.research.android.view.MYWebView;
import com.cf40.research.android.webview.BackHandler;
import com.cf40.research.android.webview.MsgClientJsImpl;
import com.cf40.research.android.webview.MyWebChromeClient;
import com.cf40.research.android.webview.WebViewContance;
import com.cf40.research.android.webview.YnetBridge;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Baseactivity implements View.OnClickListener {
	public static final int IMAGE_COMPLETE = 2;
	public static boolean showDialog;
	public static int errorNumber = 5;
	/**
	 * Last URL handed to the web view; initWebView skips a load equal to it, and onDestroy resets
	 * it to empty.
	 */
	public static String isUrlAdress = "";
	public static boolean isFristOpen = true;
	public static boolean isLogin;
	/**
	 * Set by firstOpenUrl and cleared by showHomePage, so it is true only while the welcome layer
	 * is showing.
	 */
	public static boolean indexbl;
	public static String resolution;
	public static final int GET_DATE = 10;
	public static final int GET_CONTACT_INFO = 13;
	TextView ceshiIp;
	SharedPreferences config;
	View contentView;
	LinearLayout errorLoyout;
	private FrameLayout linear_wel;
	private FrameLayout linear_layout;
	private TextView tv_title;
	private TextView onback;
	private TextView login;
	
	private Button btnSkip;
	private AsyncBitmapLoader asyncBitmapLoader;
	private ImageView imageView;
	private MYWebView productListwebView;
	FrameLayout errorLayout;
	public HandlerHelper mHandlerHelper;
	FrameLayout top_layout;
	ImageView onback_src;
	TextView layout_top;
	TextView layout_buttom;
	FrameLayout login_frame;
	ImageView login_image;
	ImageView wel_dialog;
	private YnetBridge ynetBridge;
	private BackHandler mBackHandler;
	boolean isFirst = false;
	LinearLayout linear_back;
	private String ip;
	private String port;
	private String serverName;
	String passRandomNumberUrl = null;
	/**
	 * Holds the web view's own LayoutParams object, so adjustWebViewForNavigationBar changes it in
	 * place and then reapplies it.
	 */
	private FrameLayout.LayoutParams originalWebViewParams;

	boolean isShowKeyset = false;
	/**
	 * Captured before any adjustment, so the no-navigation-bar branch can restore the margin the
	 * layout declared.
	 */
	private int originalBottomMargin;

	private KeyboardHeightListener keyboardListener;
	private static final String TAG = "MainActivityok";

	@Override
	public int getMianLayout() {
		return R.layout.activity_main;
	}

	@Override
	public void intUI() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		tv_title = (TextView) findViewById(R.id.tv_title);
		onback = (TextView) findViewById(R.id.onback);
		login = (TextView) findViewById(R.id.login_button);
		login_image = (ImageView) findViewById(R.id.login_image);
		login_frame = (FrameLayout) findViewById(R.id.login_frame);
		linear_wel = (FrameLayout) findViewById(R.id.main_wel);
		linear_layout = (FrameLayout) findViewById(R.id.main_layout);
		errorLayout = (FrameLayout) findViewById(R.id.error);
		productListwebView = (MYWebView) findViewById(R.id.webview);
		onback_src = (ImageView) findViewById(R.id.onback_src);
		wel_dialog = (ImageView) findViewById(R.id.wel_dialog);
		linear_back = (LinearLayout) findViewById(R.id.linear_back);

		imageView = (ImageView) findViewById(R.id.ImageView01);
		Drawable drawable = getResources().getDrawable(R.drawable.hz_launch_defualt);

		// A null drawable returns early, which skips all click and keyboard listener wiring below.
		if (null == drawable)
			return;
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		int pictureWidth = drawable.getIntrinsicWidth();
		int pictureHeight = drawable.getIntrinsicHeight();

		// The launch image is scaled to fill the screen width. For example, a 1080 px screen and a
		// 540x960 picture give a scale of 2.0 and a view height of 1920.
		float scale = ((float) screenWidth) / pictureWidth;

		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(0, 0);
		imageView.setImageMatrix(matrix);

		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = (int) (pictureHeight * scale);
		imageView.setLayoutParams(params);
		btnSkip = findViewById(R.id.btn_skip);
		linear_back.setOnClickListener(this);
		ceshiIp = findViewById(R.id.ceshiIp);
		ceshiIp.setOnClickListener(this);

		linear_wel.setVisibility(View.VISIBLE);
		linear_layout.setVisibility(View.GONE);
		layout_top = (TextView) findViewById(R.id.layout_top);
		layout_buttom = (TextView) findViewById(R.id.layout_buttom);

		top_layout = (FrameLayout) findViewById(R.id.top_layout);

		login_frame.setOnClickListener(this);
		login.setOnClickListener(this);
		login_image.setOnClickListener(this);
		// The listener is started in onResume, stopped in onPause and released in onDestroy; its
		// callback here only logs.
		keyboardListener = new KeyboardHeightListener(this,productListwebView);
		keyboardListener.setThreshold(20);
		keyboardListener.setMinKeyboardHeight(150);
		keyboardListener.setCallback(new KeyboardHeightListener.KeyboardHeightCallback() {
			@Override
			public void onKeyboardHeightChanged(int height, boolean isShowing) {
				Log.d("Keyboard", "键盘高度: " + height + ", 是否显示: " + isShowing);
			}
		});
	}


	@Override
	public void showLoading(String text) {
		super.showLoading(text);
	}

	@Override
	public void hideLoading() {
		super.hideLoading();
	}

	@Override
	public void intAction() {

	}

	@Override
	public void intData() {
		// Must run before adjustWebViewForNavigationBar, which writes into these params, and
		// before the margin is overwritten.
		originalWebViewParams = (FrameLayout.LayoutParams) productListwebView.getLayoutParams();
		originalBottomMargin = originalWebViewParams.bottomMargin;
		adjustWebViewForNavigationBar();

		setupLayoutListener();
		// Page loads and delayed callbacks go through this helper, so it has to exist before
		// settingWebView, the delayed showHomePage and firstOpenUrl use it.
		mHandlerHelper = new HandlerHelper(productListwebView, this);
		linear_wel.setBackgroundResource(R.drawable.cflaunch_defualt);
		activity = this;
		isFirst = true;
		resolution = AppUtil.getDispaly(activity);
		config = this.getSharedPreferences("access_path", Context.MODE_PRIVATE);
		// Saved values win over the URLConfig defaults. For example, ip "cf40.com", an empty port
		// and serverName "app" give HTTP_PROTOCOL + "cf40.com/app". A host starting with
		// "cf40.belink.com" always gets https with the port.
		ip = config.getString("ip", URLConfig.SERVER_IP);
		port = config.getString("port", URLConfig.SERVER_PORT);
		serverName = config.getString("serverName", URLConfig.PROJECT_PATH);
		if (ip.startsWith("cf40.com")) {
			if (TextUtils.isEmpty(port)) {
				passRandomNumberUrl = URLConfig.HTTP_PROTOCOL + ip + "/" + serverName;
			} else {
				passRandomNumberUrl = URLConfig.HTTP_PROTOCOL + ip + ":" + port + "/" + serverName;
			}
		} else if (ip.startsWith("cf40.belink.com")) {
			passRandomNumberUrl = "https://" + ip + ":" + port + "/" + serverName;
		} else {
			passRandomNumberUrl = "http://" + ip + ":" + port + "/" + serverName;
		}

		// The returned bridge forwards WeChat and pay results to the page and is cleaned up in
		// onDestroy.
		ynetBridge = WebViewContance.settingWebView(productListwebView, this, mHandlerHelper);

		FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		contentView = frameLayout.getChildAt(0);

	
		mBackHandler = new BackHandler(this, productListwebView);
		// Hides the welcome layer 1500 ms after setup, whether or not the page has finished
		// loading.
		mHandlerHelper.sendMessageDelay(1500, null, new MPCallBack() {
			@Override
			public void callBack(int requestCode, Object data) {
				showHomePage();
			}
		});
		asyncBitmapLoader = new AsyncBitmapLoader();
		getWindowManager().getDefaultDisplay();

		// Reads passRandomNumberUrl, so it has to run after the URL is built above.
		firstOpenUrl();

	}
	/**
	 * With a navigation bar, the web view fills the parent from the top and its bottom margin
	 * equals the bar height, for example 126 px. Without a bar, the margin falls back to the
	 * original value.
	 */
	private void adjustWebViewForNavigationBar() {
		if (NavigationBarHelper.hasNavigationBar(this)) {
			int navBarHeight = NavigationBarHelper.getNavigationBarHeight(this);
			Log.d("WebViewLayout", "检测到导航栏，高度: " + navBarHeight + "px，设置底部margin");
			originalWebViewParams.bottomMargin = navBarHeight;
			originalWebViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			originalWebViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			originalWebViewParams.gravity = Gravity.TOP;
		} else {
			Log.d("WebViewLayout", "未检测到导航栏，恢复原始margin");
			originalWebViewParams.bottomMargin = originalBottomMargin;
		}

		productListwebView.setLayoutParams(originalWebViewParams);

		productListwebView.requestLayout();
	}

	private void setupLayoutListener() {
		View rootView = findViewById(R.id.all_layout);
		ViewTreeObserver observer = rootView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (checkIfNeedsAdjustment()) {
					// Global layout fires on every layout pass. Posting defers the change so it
					// happens after the current pass, and the check limits it to when margin and
					// bar height differ.
					productListwebView.postDelayed(MainActivity.this::adjustWebViewForNavigationBar, 50);
				}
			}
		});
	}

	/**
	 * Compares the current margin with the bar height, which counts as 0 when there is no bar. For
	 * example, a margin of 126 with no bar returns true.
	 */
	private boolean checkIfNeedsAdjustment() {
		int currentNavHeight = NavigationBarHelper.hasNavigationBar(this) ?
				NavigationBarHelper.getNavigationBarHeight(this) : 0;
		return originalWebViewParams.bottomMargin != currentNavHeight;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		intent.setAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		// Asks for notification permission 2 s after creation; the answer arrives in the else
		// branch of onRequestPermissionsResult.
		new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
			NotificationPermissionUtil.requestNotificationPermission(this);
		}, 2000);
		OpenClickManager.getInstance().handleOpenClick(this, mHandlerHelper);
		// Created here so that the onResume that follows can queue push messages on it.
		mDelayHandler = new MyHandler(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A pay response posted while the activity was unregistered is handled here. It is then
		// removed before registering, so the sticky subscriber onReqPayRespEvent does not receive
		// it a second time.
		PayResp payRespEvents = EventBus.getDefault().getStickyEvent(PayResp.class);
		if (payRespEvents != null) {
			handlePayResult(payRespEvents);
			EventBus.getDefault().removeStickyEvent(PayResp.class);
		}
		// onStart runs on every return to the foreground while unregistering happens only in
		// onDestroy, and EventBus throws if the same subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The media or storage permission asked for by showFileChooserWithPermissionCheck. If
		// granted, the pending chooser is launched. If denied, null is passed to the callback so
		// the page's file input finishes with no file.
		if (requestCode == REQUEST_CODE_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (mUploadMessage != null && mFileChooserIntent != null) {
					startFileChooser(mUploadMessage, mFileChooserIntent);
				}
			} else {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
					mFileChooserIntent = null;
				}
			}
		} else {
			// Any other code is treated as the notification permission request. Success turns on
			// JPush debug mode and initialises it on the application.
			if (NotificationPermissionUtil.handlePermissionResult(requestCode, grantResults)) {
				Toast.makeText(this, "通知权限申请成功，可接收资讯推送", Toast.LENGTH_SHORT).show();
				JPushInterface.setDebugMode(true);
				JPushInterface.init(application);
			} else {
				Toast.makeText(this, "如需接收资讯推送，可在设置中手动开启", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void showHomePage() {
		if (null != wel_dialog) {
			wel_dialog.setVisibility(View.GONE);
		}
		linear_wel.setVisibility(View.GONE);
		linear_layout.setVisibility(View.VISIBLE);
		// Nulling the dialog makes later calls skip hiding it.
		wel_dialog = null;
		indexbl = false;
	}

	public void firstOpenUrl() {
		startAction();
		indexbl = true;
		// The random query value makes each call's URL unique, for example ".../app?r=0.4821", so
		// initWebView never skips it as a repeat of isUrlAdress.
		String urlPath = passRandomNumberUrl + "?r=" + Math.random();
		initWebView(productListwebView, urlPath);
	}

	private void initWebView(WebView webview, String urlPath) {
		// When there is no network, the error layout is shown through a handler message instead of
		// loading anything.
		if (isNetWork()) {
			if (!urlPath.equals(isUrlAdress)) {
				productListwebView.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				isUrlAdress = urlPath;
				mHandlerHelper.loadUrl(urlPath);
			}
		} else {
			mHandlerHelper.sendMessage(null, new MPCallBack() {
				@Override
				public void callBack(int requestCode, Object data) {
					errorLayout.setVisibility(View.VISIBLE);
					productListwebView.setVisibility(View.GONE);
				}
			});
		}

	}

	public void startAction() {
		// An empty stored launch-image URL uses the bundled default. Otherwise a bitmap returned
		// at once is shown; if null is returned, the default stays until the load callback
		// replaces it.
		String startStrs = shareSettingUtil.getStringData(activity, MBankConfig.reBootUrl, "");
		if (startStrs.equals("")) {
			imageView.setBackgroundResource(R.drawable.hz_launch_defualt);
		} else {
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(startStrs, 1, new AsyncBitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(Bitmap loadedBitmap, int index) {
					BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), loadedBitmap);
					imageView.setBackgroundDrawable(bmpDraw);
				}
			});
			if (bitmap != null) {
				BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bitmap);
				imageView.setBackgroundDrawable(bmpDraw);
			} else {
				imageView.setBackgroundResource(R.drawable.hz_launch_defualt);
			}
		}
	}

	private void getAnimator() {
		// Fades the launch image from 10% to full opacity over 3000 ms.
		ObjectAnimator obj = ObjectAnimator.ofFloat(imageView, "alpha", 0.1f, 1.0f);
		AnimatorSet animSet = new AnimatorSet();
		animSet.play(obj);
		animSet.setDuration(3000);
		animSet.start();
	}

	
	/**
	 * Empty strings hide the back text and the login button. Only the exact back label also shows
	 * the back arrow. The colour is "r,g,b", for example "255,128,0", which becomes
	 * Color.rgb(255,128,0); fewer than three numeric parts throw.
	 */
	private void getActionBarName(String onbackValue, String tv_titleValue, String loginButton, String backgroundColor) {
		tv_title.setText(tv_titleValue);
		tv_title.setTextSize(16);
		if (onbackValue.equals("")) {
			onback.setVisibility(View.GONE);
			onback_src.setVisibility(View.GONE);
			onback.setText("");
		} else {
			onback.setVisibility(View.VISIBLE);
			if (onbackValue.equals("返回")) {
				onback.setText(onbackValue);
				onback_src.setVisibility(View.VISIBLE);
			} else {
				onback.setText(onbackValue);
				onback_src.setVisibility(View.GONE);
			}
		}
		if (loginButton.equals("")) {
			login_frame.setVisibility(View.GONE);
		} else {
			login_frame.setVisibility(View.VISIBLE);
			login.setText(loginButton);
		}
		if (!backgroundColor.equals("")) {
			String regex = "\\,";
			String[] backgroundColors = backgroundColor.split(regex);
			top_layout.setBackgroundColor(Color.rgb(Integer.parseInt(backgroundColors[0]),
					Integer.parseInt(backgroundColors[1]), Integer.parseInt(backgroundColors[2])));
		}
	}

	/**
	 * Request codes for the file pick result and its permission request. The callback and intent
	 * are kept while the permission dialog is open.
	 */
	private static final int REQUEST_CODE_PICK_FILE = 10901;
	private static final int REQUEST_CODE_PERMISSION = 10902;
	private ValueCallback<Uri[]> mUploadMessage;
	private Intent mFileChooserIntent;

	/**
	 * API 33 and above checks READ_MEDIA_IMAGES, API 23 to 32 checks READ_EXTERNAL_STORAGE, and
	 * older versions open the chooser with no runtime check.
	 */
	public void showFileChooserWithPermissionCheck(ValueCallback<Uri[]> filePathCallback, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean hasMediaPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
			if (hasMediaPermission) {
				startFileChooser(filePathCallback, intent);
			} else {
				this.mUploadMessage = filePathCallback;
				this.mFileChooserIntent = intent;
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_MEDIA_IMAGES },
						REQUEST_CODE_PERMISSION);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			boolean hasStoragePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED; 
			if (hasStoragePermission) {
				startFileChooser(filePathCallback, intent); 
			} else { 
				this.mUploadMessage = filePathCallback;
				this.mFileChooserIntent = intent;
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION);
			}
		} else {
			startFileChooser(filePathCallback, intent);
		}
	}

	private void startFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent) {
		// Stored so onActivityResult can answer the web view's callback.
		this.mUploadMessage = filePathCallback;
		startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logs.e("resultCode", "requestCode");
		switch (requestCode) {
		// A single pick comes through getData and several through ClipData; three picked items,
		// for example, give an array of length 3. Cancel or missing data sends null. The callback
		// is cleared so it is answered only once.
		case REQUEST_CODE_PICK_FILE :
			Uri[] r = null;
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.getData() != null) {
						r = new Uri[] { data.getData() };
					} else if (data.getClipData() != null) {
						int count = data.getClipData().getItemCount();
						r = new Uri[count];
						for (int i = 0; i < count; i++) {
							r[i] = data.getClipData().getItemAt(i).getUri();
						}
					}
				}
			}
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(r);
				mUploadMessage = null;
			}
			break;
		case IMAGE_COMPLETE:
			if (resultCode == RESULT_OK) {
				String photo = data.getStringExtra("photoBase64");
				String photoJson = data.getStringExtra("photoJson");
				// photoJson names the page's JavaScript function, and the Base64 photo is passed
				// as its raw argument.
				mHandlerHelper.loadUrl("javascript:" + photoJson + "(" + photo + ")");
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case GET_DATE:
			if (resultCode == RESULT_OK) {
				String selectedName = data.getExtras().getString("name");
				String callback = data.getExtras().getString("callback");
				// The chosen name is escaped and single-quoted before it is passed to the named
				// JavaScript callback.
				mHandlerHelper.loadUrl("javascript:" + callback + "('" + Util.escapeJsString(selectedName) + "')");
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case GET_CONTACT_INFO:
			if (resultCode != RESULT_OK) {
				return;
			}
			JSONObject obj = new JSONObject();
			Uri contactData = data.getData();
			Cursor cursor = null;
			String name = "";
			String number = "";
			String[] projections = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
			cursor = getContentResolver().query(contactData, projections, null, null, null);
			if (cursor != null) {
				// Rows without a number are skipped, so name and number come from the last row
				// that has a number. With no such row, both stay empty.
				while (cursor.moveToNext()) {
					number = cursor.getString(1);
					if (TextUtils.isEmpty(number)) {
						continue;
					}
					name = cursor.getString(0);
				}
				cursor.close();
			}
			try {
				obj.put("number", number);
				obj.put("name", name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 makes a held key act once. Below API 26 the client is treated as
		// null, and the press goes to BackHandler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MyWebChromeClient mWebChromeClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? (MyWebChromeClient) productListwebView.getWebChromeClient()
					: null;
			if (mWebChromeClient != null && mWebChromeClient.inCustomView()) {
				onBackPressed();
				return true;
			} else {
				return mBackHandler.handleBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// A fullscreen custom view is closed instead of leaving the activity.
		WebChromeClient chromeClient = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? productListwebView.getWebChromeClient()
				: null;
		if (chromeClient instanceof MyWebChromeClient) {
			MyWebChromeClient client = (MyWebChromeClient) chromeClient;
			if (client.inCustomView()) {
				client.onHideCustomView();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (keyboardListener != null) {
			keyboardListener.release();
			keyboardListener = null;
		}

		if (countDownTimer != null)
			countDownTimer.cancel();
		if (null != mDelayHandler) {
			mDelayHandler.removeCallbacksAndMessages(null);
		}
		// The static fields outlive this instance, so they are reset to let the next launch start
		// from the same state as the first.
		shareSettingUtil.putStringData(activity, MBankConfig.ShRemeberUser, "");
		isFristOpen = true;
		isUrlAdress = "";
		showDialog = false;
		MsgClientJsImpl.isShow = true;
		if (isLogin) {
			isLogin = false;
		}
		mHandlerHelper.removeCallbacksAndMessages(null);
		ynetBridge.cleanup();
		// Registered until here, so a push that arrives in the background is kept for onResume.
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}

	public void onClick(View view) {
		// Only the configuration view opens a screen; clicks on the other registered views do
		// nothing here.
		switch (view.getId()) {
		case R.id.ceshiIp:
			Intent intent = new Intent(MainActivity.this, ConfigureActitivty.class);
			startActivity(intent);
			break;
		}
	}


	private CountDownTimer countDownTimer;

	@Override
	protected void onPause() {
		super.onPause();
		if (keyboardListener != null) {
			keyboardListener.stopListening();
		}
	}

	/**
	 * True from onResume until onStop; onReceiveJpush uses it to choose between queuing the push
	 * now and storing it for later.
	 */
	private boolean isActForeground = true;

	@Override
	protected void onResume() {
		super.onResume();
		isActForeground = true;
		JPushInterface.setBadgeNumber(this, 0);
		handleJpushMess(null);
		if (keyboardListener != null) {
			keyboardListener.startListening();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActForeground = false;

	}

	private MyHandler mDelayHandler;

	// Passes a delayed push payload to the H5 page once the activity is still alive.
	private static class MyHandler extends Handler {
		private WeakReference<MainActivity> mActivityRef;

		/**
		 * A weak reference lets a pending delayed message run without keeping a finished activity
		 * alive. handleMessage drops the message if the activity is gone, finishing or destroyed.
		 */
		public MyHandler(MainActivity activity) {
			mActivityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivityRef.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}

			String jsonStr = (String) msg.obj;
			// The payload goes inside single quotes, which is why handleJpushMess escapes it
			// first. The page function runs only if the page defines it.
			String jsCode = String.format(
					"if (window.YnetModel && typeof window.YnetModel.handleJpushMessage === 'function') {" +
							"   window.YnetModel.handleJpushMessage('%s', function(result) {" +
							" console.log('回调结果：', result);" + " });" +
							"}",
					jsonStr);
			activity.mHandlerHelper.webView.evaluateJavascript(jsCode, null);
			Logs.e("WebViewContance", "延时3秒后调用H5的handleJpushMessage成功，参数：" + jsonStr);
		}
	}

	/**
	 * onResume passes null, so the message stored in the background is used. For example, a push
	 * received while stopped is stored, then sent to the page 3000 ms after the next resume. The
	 * stored value is cleared once it is queued.
	 */
	private void handleJpushMess(String notifMsg) {
		String delayJpush = shareSettingUtil.getStringData(this, "DelayHandlejPushMessage", "");
		notifMsg = TextUtils.isEmpty(notifMsg) ? delayJpush : notifMsg;
		if (!TextUtils.isEmpty(notifMsg)) {
			String escapedJsonStr = Util.escapeJsString(notifMsg);

			Message msg = mDelayHandler.obtainMessage();
			msg.obj = escapedJsonStr;

			mDelayHandler.sendMessageDelayed(msg, 3000);
			Logs.e("WebViewContance", "已触发延时任务，将在3秒后调用H5方法");
			shareSettingUtil.putStringData(this, "DelayHandlejPushMessage", "");
		}
	}

	/**
	 * Sticky subscription delivers responses posted before registration. Each one is removed after
	 * handling so it is not replayed on a later registration.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onReqWXShareResultEvent(SendMessageToWX.Resp event) {
		if (ynetBridge != null) {
			ynetBridge.wxResultBackTojs(event);
		}
		EventBus.getDefault().removeStickyEvent(event);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onSendAuthEvent(SendAuth.Resp auth) {
		if (ynetBridge != null) {
			ynetBridge.wxAuthResultBackTojs(auth);
		}
		EventBus.getDefault().removeStickyEvent(auth);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onReqPayRespEvent(PayResp reqMessage) {
		handlePayResult(reqMessage);
		EventBus.getDefault().removeStickyEvent(reqMessage);
	}

	private void handlePayResult(PayResp payResp) {
		if (ynetBridge != null) {
			ynetBridge.payResultToH5(payResp);
		}
	}

	/**
	 * Not sticky, so pushes arrive only while registered. The extras are parsed as JSON and the
	 * title and content are added; malformed extras are rethrown as an unchecked exception.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveJpush(NotificationMessage jpushMsg) {
		String jsonPushMsg = jpushMsg.notificationExtras;
		try {
			JSONObject jsonObject = new JSONObject(jsonPushMsg);
			jsonObject.put("title", jpushMsg.notificationTitle);
			jsonObject.put("content", jpushMsg.notificationContent);
			String jsonStr = jsonObject.toString();
			if (isActForeground) {
				handleJpushMess(jsonStr);
			} else {
				shareSettingUtil.putStringData(this, "DelayHandlejPushMessage", jsonStr);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

}
