/*
 * Drives a hidden web view through a chain of catalog pages. Each load sets mode to "cat", and
 * when the page finishes, the injected script for that mode runs and returns JSON. A result of
 * type "cat" gets the current url added and is pushed to MenuPlugin. Its next url, if there is
 * one, is then loaded through loadPage, so the chain continues. The cancelled flag is set by stop
 * and cleared by each load, and it is checked at every step; retried lets an empty script result
 * trigger one reload.
 */
package app.crawler;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import app.plugin.MenuPlugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class CatalogLoader implements PageLoader {
    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;
    String mode = "";
    String url = "";
    /**
     * Shared between stop and the asynchronous page and script callbacks, so a load already in
     * flight sees it at its next check.
     */
    Boolean cancelled = false;
    /**
     * Allows one reload per run of failures; any non-empty result clears it, so a later failure
     * may reload once more.
     */
    Boolean retried = false;

    public CatalogLoader(final Context context) {
        this.context = context;
        webView = new SniffWebView(context);
        scriptRunner = new ScriptInjector();

        webClient = new SniffWebClient();
        webClient.setMode(1);
        webView.setWebViewClient(webClient);

        webClient.setListener(new PageListener() {
            @Override
            public void onVideoFound(final String m3u8) {

            }

            @Override
            public void onPageFinished() {
                if (cancelled) return;
                scriptRunner.evaluateScript(mode, "", webView, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s == null || s.length() == 0 || "null".equals(s)) {
                            Log.e("XYBexejs", "error");

                            // A second empty result in a row ends the chain with nothing pushed.
                            if (retried == false) {
                                retried = true;
                                webView.reload();
                            }
                            return;
                        }
                        retried = false;
                        Log.e("XYBexejs", s);
                        JSONObject result = JSON.parseObject(s);

                        String type = result.getString("type");
                        if ("cat".equals(type)) {
                            result.put("lastChapterUrl", webView.getUrl());

                            // Checked again, here and before following next, because stop() can
                            // run while the script is still evaluating.
                            if(!cancelled) MenuPlugin.pushMenu(result);

                            if (!cancelled && result.getJSONObject("content").containsKey("next") && result.getJSONObject("content").getJSONObject("next").containsKey("url")) {
                                String nextUrl = result.getJSONObject("content").getJSONObject("next").getString("url");
                                // One-character values are ignored, and a url equal to the page
                                // just read is not reloaded, so a page that names itself as next
                                // does not loop.
                                if (nextUrl.length() > 1 && !nextUrl.equals(webView.getUrl())) {
                                    loadPage(nextUrl, null);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onResourcesCounted(final Map<String, String> bodies) {
                Log.e("XYB_HTML", "Count:" + bodies.size());
            }
        });
    }

    @Override
    public void destroy() {
        // The fields are nulled after this, so no load method may be called after destroy.
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner = null;
    }

    public void loadCatalog(String url, ValueCallback<JSONObject> callback) {
        cancelled = false;
        this.url = url;
        mode = "cat";

        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void loadPage(String url, ValueCallback<JSONObject> callback) {
        cancelled = false;
        this.url = url;
        mode = "cat";

        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void stop() {
        url = "";
        webView.stopLoading();
        cancelled = true;
    }
}
