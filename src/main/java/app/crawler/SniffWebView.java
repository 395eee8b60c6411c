/*
 * WebView set up for sniffing: a default chrome client, shared settings from WebSettingsHelper,
 * and a VideoBridge that page JavaScript can reach as "xyssjs".
 */
package app.crawler;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

public class SniffWebView extends WebView {

    VideoBridge jsBridge;

    public SniffWebView(Context context) {
        super(context);
        setWebChromeClient(new WebChromeClient());
        jsBridge = new VideoBridge(context);

        WebSettings settings = this.getSettings();
        WebSettingsHelper.apply(settings, context);
        // Added after the settings are applied; page scripts call the bridge by this name.
        addJavascriptInterface(jsBridge, "xyssjs");
    }

    public void setCallBack(ValueCallback<JSONObject> callback) {
        jsBridge.setCallback(callback);
    }

    public void setJsVideo(String video) {
        if (jsBridge != null) {
            jsBridge.setVideo(video);
        }
    }
}
