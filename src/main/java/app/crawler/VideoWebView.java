/*
 * Loads a page in a hidden SniffWebView and returns the extracted video data to one JSONObject
 * callback. load starts "site" mode with the client in mode 1. When the client reports the page
 * finished, ScriptInjector runs the mode's script and scriptCallback parses its reply. An empty
 * reply triggers one reload, with the client switched to mode 2 in site mode, and a second empty
 * reply delivers null. In "video" mode, a playlist the client spots is delivered straight away as
 * JSON.
 */
package app.crawler;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import java.util.Map;

public class VideoWebView implements PageLoader {
    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;

    String mode = "";
    ValueCallback<JSONObject> resultCallback;
    Boolean reloaded = false;
    String pageUrl = "";

    ValueCallback<String> scriptCallback;

    public VideoWebView(Context context) {
        this.context = context;
        webView = new SniffWebView(this.context);
        scriptRunner = new ScriptInjector();

        webClient = new SniffWebClient();
        // load switches the client to mode 1 before each page, so this value only holds until the
        // first load.
        webClient.setMode(6);// 播放嗅探模式
        webView.setWebViewClient(webClient);

        scriptCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (resultCallback == null || scriptRunner == null || webView == null) {
                    return;
                }
                if (value == null || value.length() == 0 || "null".equals(value)) {
                    Log.e("XYBexejs", "error");
                    if (!reloaded) {
                        reloaded = true;
                        // Mode 2 still blanks images but skips handleRequest, so the reload
                        // fetches resources through WebView without filtering.
                        if ("site".equals(mode)) {
                            webClient.setMode(2);// 切换为模式2后重新加载
                        }
                        webView.reload();
                    } else {
                        // 第二次失败了
                        resultCallback.onReceiveValue(null);
                    }
                } else {
                    Log.e("XYBexejs", value);
                    JSONObject result = JSON.parseObject(value);
                    // Replies in any other mode are parsed but not delivered.
                    if ("video".equals(mode)) {
                        resultCallback.onReceiveValue(result);
                    }
                    if ("site".equals(mode)) {
                        resultCallback.onReceiveValue(result);
                    }
                }
            }
        };

        webClient.setListener(new PageListener() {

            public void onVideoFound(String url) {

                if ("video".equals(mode)) {
                    // 以json形式返回播放地址
                    String json = "{url: [{referer:\"\", m3u8: \"" + url + "\"}]}";
                    if (resultCallback != null) {
                        JSONObject videoInfo = JSON.parseObject(json);
                        resultCallback.onReceiveValue(videoInfo);
                    }
                }
            }

            public void onPageFinished() {
                // In video mode the callback first gets null when the page finishes, and may then
                // get the script's result as well.
                if ("video".equals(mode)) {
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue(null);
                    }
                }

                if (scriptRunner != null && webView != null) {
                    scriptRunner.evaluateScript(mode, "", webView, scriptCallback);
                }
            }

            public void onResourcesCounted(Map<String, String> bodies) {
                Log.e("XYB_HTML", "Count:" + bodies.size());
            }
        });
    }

    @Override
    public void destroy() {
        // Nulling these fields makes scriptCallback and the listener skip later work; load after
        // destroy would fail on the null client.
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner = null;
    }

    /**
     * A null callback keeps the previous callback and mode but still resets the client to mode 1
     * and reloads.
     */
    public void load(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            resultCallback = callback;
            reloaded = false;
            mode = "site";
            pageUrl = url;
        }
        webClient.setMode(1);
        webClient.reset(url);
        webView.loadUrl(url);
    }
}
