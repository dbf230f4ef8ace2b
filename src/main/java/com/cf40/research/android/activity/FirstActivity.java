/*
 * Acts as the launch gate for the privacy agreement. If the "ShowCF40Privacy" flag is set, it
 * enables JCollectionAuth and opens MainActivity with no transition animation. Otherwise it shows
 * the bundled agreement page in a WebView. Decline ends the process. Accept stores the flag and
 * calls intentToActivity again, which then takes the first branch. A rooted device only triggers a
 * warning toast; launch continues either way.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jiguang.api.utils.JCollectionAuth;

import com.cf40.research.android.R;
import com.cf40.research.android.config.MBankConfig;
import com.cf40.research.android.util.AppUtil;
import com.cf40.research.android.util.SharedPreferencesUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FirstActivity extends Activity {

    private static final String IS_SHOW_PRIVACY = "IS_SHOW_PRIVACY";//是否显示过隐私协议

    private boolean isFirstRun;
    private String savedVersionCode;

    private SharedPreferencesUtils shareSettingUtil;

    private static final String url = "file:///android_asset/privateAgreement.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareSettingUtil = SharedPreferencesUtils.getInstence();
        if (AppUtil.isRoot()) Toast.makeText(this, "您的设备已root，请注意安全风险", Toast.LENGTH_SHORT).show();
        intentToActivity();
    }

    private void intentToActivity() {
        // The flag defaults to false, so a fresh install always sees the agreement first.
        if (SharedPreferencesUtils.getInstence().getBooleanData(getApplicationContext(), "ShowCF40Privacy", false)) {
            JCollectionAuth.setAuth(getApplicationContext(), true);
            isFirstRun = shareSettingUtil.getBooleanData(this, MBankConfig.isFristRun, false);
            savedVersionCode = shareSettingUtil.getStringData(this, MBankConfig.Version, "");
            startActivity(new Intent(this, MainActivity.class));
            // Passing zero for both animations makes the switch to MainActivity immediate, and
            // finish removes this screen from the back stack so Back does not return to it.
            overridePendingTransition(0, 0);
            finish();
        } else {
            // The layout must provide the webview, btn_one and btn_two ids used below.
            setContentView(R.layout.private_protocal_activity_web_view);
            WebView webView = (WebView) findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);

            View textView1 = findViewById(R.id.btn_one);
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    // finish alone would leave the process running; System.exit(0) ends it so the
                    // app stays unused until the agreement is accepted.
                    System.exit(0);
                }
            });
            View textView2 = findViewById(R.id.btn_two);
            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is stored before re-entering intentToActivity so the second call
                    // takes the accepted branch, and it stays set for later launches.
                    SharedPreferencesUtils.getInstence().putBooleanData(getApplicationContext(), "ShowCF40Privacy", true);
                    JCollectionAuth.setAuth(getApplicationContext(), true);
                    intentToActivity();
                }
            });
            webView.loadUrl(url);

        }
    }

    /**
     * Reads assets/config.xml and returns true only when the first cache element's isCache
     * attribute equals "true", ignoring case. Any exception is printed and yields false. That
     * includes a missing file, a parse error, or no cache element, where item(0) gives null and
     * getAttribute throws.
     */
    private boolean checkCacheConfig() {
        boolean isCache = false;
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        DocumentBuilder dombuilder;
        try {
            InputStream is = getAssets().open("config.xml");
            dombuilder = domfac.newDocumentBuilder();
            Document doc = dombuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList cache = root.getElementsByTagName("cache");
            Element element = (Element) cache.item(0);
            String cache_value = element.getAttribute("isCache");
            if ("true".equalsIgnoreCase(cache_value)) {
                isCache = true;
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isCache;
    }
}
