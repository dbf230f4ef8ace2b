/*
 * Drives a product-list WebView and an error layout that swap visibility. It also answers page
 * requests for location by calling a named JavaScript function with a JSON object. The web view,
 * context and error layout are injected through setters and must be set before showHomePage,
 * showErrorPage, isShowBottom or lbsLocation run. Location values are read from last-saved
 * location keys in SharedPreferences.
 */
package com.cf40.research.android.manager;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cf40.research.android.util.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class Presenter {
	/**
	 * Accepts one identifier or a dotted path of them, such as App.onLocation; letters, digits, _
	 * and $ are allowed, but no identifier may start with a digit.
	 */
	private static final Pattern CALLBACK_NAME = Pattern.compile(
			"[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

	private Dialog dialog;
	private Context context;
	private FrameLayout errorLayout; //错误页面
	private WebView productListwebView;
	private int toastDuration;

	public void loadUrl(WebView webView, String url) {
		// Strings starting with "javascript" are evaluated as script rather than navigated to; a
		// null url goes to loadUrl.
		if (url != null && url.startsWith("javascript")) {
			webView.evaluateJavascript(url,null);
		} else {
			webView.loadUrl(url);
		}
	}

	public void showToast(Context context, CharSequence msg, int duration) {
		Toast.makeText(context, msg.toString(), duration).show();
	}
	
	/**
	 * 错误页面显示
	 */
	public void closeWaitDialog(WebView mWebView,FrameLayout errorLayout) {
		// Uses the passed layout and web view rather than the stored fields: it shows the error
		// layout and hides the web view.
		errorLayout.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}
	
   
    public void showHomePage(){
        productListwebView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        // Once the list is visible again, runs a page script that fires the footer's tag:click
        // event with 1.
        productListwebView.loadUrl("javascript:App.footer.trigger('tag:click',1)");
    }
    
    public void showErrorPage(){
    	errorLayout.setVisibility(View.VISIBLE);
        productListwebView.setVisibility(View.GONE);
    }
   
    
    public void startAction() {
      
    }
    
    /**
     * 获取定位详细信息转换成json返回
     * @param callback
     */
    public void lbsLocation(String callback) {
    	// Null or non-identifier callbacks are rejected, so only a bare function name or dotted
    	// path is spliced into the javascript: URL below.
    	if (!isCallbackName(callback)) {
    		return;
    	}
    	String lat = SharedPreferencesUtils.getInstence().getStringData(context,"LAST_LOCAL_LATITUDE","0");
    	String lon = SharedPreferencesUtils.getInstence().getStringData(context,"LAST_LOCAL_LONGITUDE","0");
    	// Missing keys fall back to "0", which gives 0.0 for both coordinates.
    	double latitude = Double.parseDouble(lat);
		double longitude = Double.parseDouble(lon);
		String province = SharedPreferencesUtils.getInstence().getStringData(context,"LAST_LOCAL_PROVINCE","");
		String city = SharedPreferencesUtils.getInstence().getStringData(context,"LAST_LOCAL_CITY","");
		String district = SharedPreferencesUtils.getInstence().getStringData(context,"LAST_LOCAL_DISTRICT","");
		// A stored literal "null" for a region becomes an empty string in the JSON.
		if(province.equals("null")){
			province = "";
		}
		if(city.equals("null")){
			city = "";
		}
		if(district.equals("null")){
			district = "";
		}
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("latitude", latitude);
			jsonData.put("longitude", longitude);
			jsonData.put("province", province);
			jsonData.put("city", city);
			jsonData.put("district", district);
			// Produces, e.g., javascript:App.onLocation({"latitude":39.9,...}); the JSONObject's
			// text serves as the argument literal.
			productListwebView.loadUrl("javascript:"+ callback+"("+jsonData+")");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private static boolean isCallbackName(String name) {
    	return name != null && CALLBACK_NAME.matcher(name).matches();
    }
    
    /**
     * Shows the error layout when true and hides it when false; the web view is left as it is.
     */
    public void isShowBottom(boolean show) {
    	if(show){
    		errorLayout.setVisibility(View.VISIBLE);
    	} else {
    		errorLayout.setVisibility(View.GONE);
    	}
    }

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public WebView getProductListwebView() {
		return productListwebView;
	}

	public void setProductListwebView(WebView productListwebView) {
		this.productListwebView = productListwebView;
	}


	public int getToastDuration() {
		return toastDuration;
	}

	public void setToastDuration(int toastDuration) {
		this.toastDuration = toastDuration;
	}


	
	public FrameLayout getErrorLayout() {
		return errorLayout;
	}

	public void setErrorLayout(FrameLayout errorLayout) {
		this.errorLayout = errorLayout;
	}
	

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}



}
