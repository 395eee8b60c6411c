/*
 * Drives a hidden SniffWebView to find and run a site's search, and hands the outcome to one
 * JSONObject callback. discover loads a page in "discoverSearch" mode, and startSearch builds a
 * GET or POST request from a settings object; both only start a load. When the client reports the
 * page finished, the listener runs ScriptInjector with the current mode and keyword and parses the
 * returned string as JSON. An empty reply triggers one reload, and in discovery it also starts a
 * walk through common search paths that ends in a fallback script. mode, keyword, pageUrl,
 * pathIndex and reloaded carry state between these calls.
 */
package app.crawler;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class SearchWebView implements PageLoader {

    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;

    String mode="";
    /**
     * Set by startSearch, and by discover when it is given a non-null callback; a failed search
     * answers it with null.
     */
    ValueCallback<JSONObject> resultCallback;
    String pageUrl = "";
    int retryCount = 0;
    String keyword = "";
    /**
     * Tried in order once the discovery page yields nothing, each appended to pageUrl after a
     * slash; pathIndex is the next one to try.
     */
    String[] searchPaths = { "s.php", "search.php", "search", "search.asp", "search.aspx", "ajax-search.html"};
    int pathIndex = 0;
    /**
     * Allows one reload per request; startSearch clears it, and so does discover when it gets a
     * callback.
     */
    Boolean reloaded=false;

    public SearchWebView(Context context) {
        this.context = context;
        webView = new SniffWebView(this.context);
        scriptRunner = new ScriptInjector();

        SniffWebClient wc = new SniffWebClient();
        webClient = wc;
        // In client mode 1, images get a blank PNG, and a resource that neither matches the
        // current page address nor passes isAllowedUrl gets an empty body.
        webClient.setMode(1);
        webView.setWebViewClient(webClient);
        wc.setListener(new PageListener() {
            public void onVideoFound(String url) {

            }

            // Fires both when the WebView finishes and when the client's 15 s idle timer runs out,
            // so the script may run more than once per load.
            public void onPageFinished() {
                if (resultCallback != null && scriptRunner != null && webView != null) {
                    scriptRunner.evaluateScript(mode, keyword, webView, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (resultCallback == null) {
                                return;
                            }
                            // The script's string reply counts as empty when it is null, has zero
                            // length or is the literal "null".
                            if (value == null || value.length() == 0 || "null".equals(value)) {
                                Log.e("XYBexejs", "error" + mode + pageUrl);
                                if (!reloaded) {
                                    reloaded = true;
                                    // The reloaded page fires onPageFinished again, and its reply
                                    // comes back through this same callback.
                                    webView.reload();
                                    // Only the reloaded page's reply is answered.
                                    if (!"discoverSearch".equals(mode)) return;
                                }
                                if ("discoverSearch".equals(mode)) {
                                    // 依次尝试常见的搜索地址
                                    if (pathIndex < searchPaths.length) {
                                        if (!pageUrl.endsWith("/")) {
                                            pageUrl = pageUrl + "/";
                                        }
                                        // A null callback keeps resultCallback, pageUrl, pathIndex
                                        // and reloaded, so the walk moves on instead of restarting
                                        // at index 0.
                                        discover(pageUrl + searchPaths[pathIndex], null);
                                        pathIndex++;
                                    } else {
                                        // 尝试多种地址仍未能检测到搜索接口,改用discoverSearchMh脚本分析网页
                                        if (resultCallback != null && webView != null) {
                                            // Runs with an empty keyword against whatever page is
                                            // loaded, and its reply is parsed and delivered
                                            // without the empty check above.
                                            scriptRunner.evaluateScript("discoverSearchMh", "", webView, new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String value) {
                                                    JSONObject result = JSON.parseObject(value);
                                                    if (resultCallback != null) {
                                                        resultCallback.onReceiveValue(result);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    Log.e("XYBexejs-R", webView.getUrl() + "  " + mode + pageUrl);
                                    // Outside discovery, an empty reply after the reload ends the
                                    // search with null.
                                    resultCallback.onReceiveValue(null);
                                }
                            } else {
                                JSONObject result = JSON.parseObject(value);
                                if (resultCallback != null) {
                                    resultCallback.onReceiveValue(result);
                                }
                            }
                        }
                    });
                }
            }

            public void onResourcesCounted(Map<String, String> bodies) {
                Log.e("XYB_HTML", "Count:" + bodies.size());
            }
        });
    }

    @Override
    public void destroy() {
        // After destroy these fields are null, so the listener's null checks skip late script
        // runs; discover or startSearch would then fail on the null client.
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner=null;
    }

    /**
     * A non-null callback starts a new discovery and resets the walk; the internal calls pass null
     * and only load the next URL.
     */
    public void discover(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            resultCallback = callback;
            pageUrl = url;
            pathIndex=0;
            reloaded = false;
        }
        mode = "discoverSearch";
        // reset clears the client's page address, POST body and override list before the load, so
        // its filtering starts from the new page.
        webClient.reset(url);
        webView.loadUrl(url);
    }

    /**
     * settings gives method ("get" means GET, any other value POST), url, an optional charset
     * (utf-8 by default), tag and optional values; the keyword goes into the field named by tag.
     */
    public void startSearch(String domain,JSONObject settings, String key, ValueCallback<JSONObject> callback) {
        resultCallback = callback;
        reloaded = false;
        mode = "search";
        String method = settings.getString("method");
        String url = settings.getString("url");
        // keyword keeps the raw text for the script and for POST bodies, while key is replaced by
        // its URL-encoded form below.
        keyword = key;

        String charset = "utf-8";
        if (settings.containsKey("charset")) {
            charset = settings.getString("charset");
        }

        try {
            // If the charset is unsupported, the exception is printed and key stays unencoded.
            key = URLEncoder.encode(key, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String tag = settings.getString("tag");
        String bodies = "";
        if (settings.containsKey("values")) {
            JSONObject values = settings.getJSONObject("values");
            // Fields come in the map's iteration order, each followed by "&", and only the tag
            // field is swapped for the keyword. With values {wd:"", t:"1"}, tag "wd", key "cat"
            // and GET, this gives "wd=cat&t=1" or "t=1&wd=cat".
            for (String k : values.keySet()) {
                if (k.equals(tag)) {
                    if ("get".equals(method)) {
                        bodies += k + "=" + key;
                    } else {
                        bodies += k + "=" + keyword;
                    }
                } else {
                    bodies += k + "=" + values.getString(k);
                }
                bodies += "&";
            }
        } else {
            // Without values the whole body is just the keyword, encoded for GET and raw for POST.
            bodies = "get".equals(method) ? key : keyword;
        }
        // Drops the trailing separator the loop leaves behind.
        if (bodies.endsWith("&")) {
            bodies = bodies.substring(0, bodies.length() - 1);
        }

        if ("get".equals(method)) {
            if (url.contains("{key}")) {// 把{key}占位符替换为参数
                url = url.replace("{key}", bodies);
            } else if (url.contains("?")) {
                url = url + bodies;
            } else {
                url = url + "?" + bodies;
            }

            webClient.reset(url);
            webView.loadUrl(url);
        } else {
            try {
                // reset must come before setPostBody because reset clears the stored body; the
                // client sends that body again when it fetches a POST itself.
                webClient.reset(url);
                webClient.setPostBody(bodies.getBytes(charset));
                webView.postUrl(url, bodies.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
