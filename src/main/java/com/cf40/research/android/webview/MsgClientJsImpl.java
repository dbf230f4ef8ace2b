/*
 * Carries out page requests in the native UI: a wait dialog, toasts, alert dialogs and closing the
 * activity. Scripts call handleYnetMessage, which parses a JSON message and dispatches on its
 * method field to the wait-panel or toast methods. Showing and hiding the wait dialog both go
 * through a new thread and then a handler-helper callback. When that callback finally runs, it
 * checks the static isShow flag, so whichever of show or hide set the flag last decides the
 * dialog's state.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.cf40.research.android.R;
import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.listener.MPCallBack;
import com.cf40.research.android.manager.HandlerHelper;
import com.cf40.research.android.util.Logs;
import com.cf40.research.android.view.WaitDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面交互扩展接口
 */
public class MsgClientJsImpl {
	private WebView webView;
	private Activity act;
	/**
	 * Static, so all instances share one flag. showWaitPanel sets it true and hideWaitPanel sets
	 * it false, and their deferred callbacks read it again before acting.
	 */
	public static boolean isShow;
	private HandlerHelper mHandlerHelper;
	private AlertDialog.Builder builder;
	public MsgClientJsImpl(WebView webView, Activity act,HandlerHelper mHandlerHelper) {
		super();
		// One builder is reused for every setAlertInfo call. That is why setAlertInfo clears the
		// buttons it doesn't set to null, instead of letting them carry over from the previous
		// alert.
		builder = new AlertDialog.Builder(act);
		this.webView = webView;
		this.act = act;
		this.mHandlerHelper = mHandlerHelper;
		// The field's null initializer runs before this constructor body, so the dialog created
		// here is the one that is kept.
		waitDialog = new WaitDialog(act, R.style.dialog);
		waitDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		waitDialog.setIndeterminate(false);
		Logs.e("MsgClientJsImpl", waitDialog.toString());
	}
	private WaitDialog waitDialog = null;

	public Object getClass(Object object) {
		return null;
	}


	public void showWaitPanel(final String msg) {
		Logs.e("showWaitPane2", "showWaitPanel");
		isShow = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null or empty message leaves the dialog's previous text in place.
				if (msg != null && !"".equals(msg)) {
					waitDialog.setMessage(msg);
				}

				// While MainActivity.indexbl is true, nothing is shown, though isShow has already
				// been set to true.
				if (!MainActivity.indexbl) {
					mHandlerHelper.sendMessage(null, new MPCallBack() {
						@Override
						public void callBack(int requestCode,
											 Object data) {
							// The dialog is shown only if no hide has come since this request
							// was made.
							if (isShow) {
								waitDialog.show();
							}
						}
					});
				}

				try {
					JSONObject waitJson = new JSONObject(msg);
					if (waitJson.has("callbackId")) {
						waitJson.getString("callbackId");
					}
				} catch (JSONException e) {

				}
				return;
			}
		}).start();
	}

	/**
	 * 处理 yNetBridge 消息
	 * 根据消息内容调用对应的原生方法
	 */
	@JavascriptInterface
	public void handleYnetMessage(String messageJson) {
		try {
			JSONObject messageObj = new JSONObject(messageJson);
			// getString throws if method is missing, which lands in the catch below and dispatches
			// nothing. data and callbackId are optional.
			String method = messageObj.getString("method");
			JSONObject data = messageObj.optJSONObject("data");
			messageObj.optString("callbackId");
			
			// 根据 method 调用对应的方法
			switch (method) {
				// Only these two method names are handled; any other value passes through the
				// switch and is ignored.
				case "showWaitView":
					// 显示等待框
					boolean isShow = data != null && data.optBoolean("show", true);
					String waitMessage = data != null ? data.optString("message", "") : "";
					if (isShow) {
						showWaitPanel(waitMessage);
					} else {
						// "0" makes hideWaitPanel sleep 0 ms before it schedules the dismiss.
						hideWaitPanel("0");
					}
					break;
					
				case "showToast":
					// 显示Toast
					String toastText = data != null ? data.optString("text", "") : "";
					showToast(toastText);
					break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void hideWaitPanel(String isflag) {
		Logs.e("handlers", "hideWaitPanel");
		isShow = false;
		// The helper's own wait dialog is closed only on the first hide after launch, and only if
		// MainActivity.showDialog is set. isFristOpen is cleared right after, so later hides skip
		// this step.
		if (MainActivity.isFristOpen && MainActivity.showDialog) {
			mHandlerHelper.closeWaitDialog();
		}
		MainActivity.isFristOpen = false;



		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					if (!isflag.equals("") && isflag != null) {

						// isflag is a delay in milliseconds: "500" waits half a second before
						// scheduling the dismiss. A non-numeric value is printed and the dismiss
						// is scheduled with no delay.
						int isf = Integer.parseInt(isflag);

						Thread.sleep(isf);
					}

				} catch (NumberFormatException e1) {

					e1.printStackTrace();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				mHandlerHelper.sendMessage(null, new MPCallBack() {
					@Override
					public void callBack(int requestCode, Object data) {
						// This reads the static field, so the dismiss is skipped when a show
						// has come after this hide.
						if (!isShow) {
							waitDialog.dismiss();
						}
					}
				});
			}
		}).start();
	}


	public void setAlertInfo(final String alertjsonstr) {
		// Building and showing a dialog needs the UI thread. The JSON takes msg and title, with
		// optional ok_btn, ok_text and ok_func and optional cancel_text and cancel_func.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject alert = new JSONObject(alertjsonstr);

					builder.setMessage(alert.optString("msg"));
					builder.setTitle(alert.optString("title"));

					Logs.e("alertjsonstr", alertjsonstr);
					// A positive button appears only when ok_btn is true and ok_text is present;
					// every other case clears it.
					if (alert.has("ok_btn")) {
						if (alert.optBoolean("ok_btn")) {
							if (alert.has("ok_text")) {
								builder.setPositiveButton(alert.optString("ok_text"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
															 int which) {
												String func = alert.optString("ok_func");
												// An ok_func of App.goToLogin() or an empty one just
												// lets the dialog close. Any other value is run in
												// the page as a javascript: URL.
												if (func.equals("App.goToLogin()")|| func.equals("")) {

												}else{
													webView.loadUrl("javascript:" + func);
												}

											}
										});
							} else {
								builder.setPositiveButton(null, null);
							}
						} else {
							builder.setPositiveButton(null, null);
						}
					} else {
						builder.setPositiveButton(null, null);
					}
					if (alert.has("cancel_text")) {
						builder.setNegativeButton(alert.optString("cancel_text"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// An empty cancel_func runs nothing, and the button's
										// default click behaviour closes the dialog.
										if (alert.has("cancel_func")) {
											String func = alert.optString("cancel_func");
											if (!func.equals("")) {
												webView.loadUrl("javascript:" + func);
												Logs.e("func", func);
											}
										} else {
											dialog.dismiss();
										}
									}
								});
					} else {
						builder.setNegativeButton(null, null);
					}
					// No dialog is built for an activity that is already finishing.
					if (!act.isFinishing()) {

						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(false);

						dialog.show();
					}
				} catch (Exception e) {
					// Malformed JSON, or any failure while building the dialog, is only logged.
					Log.d("TAG", "the message tools build json info error!", e);
				}
			}
		});
	}

	public void showToast(final String msg) {
		Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();

	}

	public void cleanLoginStatus() {
		try {
			// Logging out here amounts to finishing the activity; any exception is printed and
			// swallowed.
			act.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
