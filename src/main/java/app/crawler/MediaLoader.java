/*
 * Collects images or a video stream from pages in a hidden web view. loadImages sets mode
 * "mhimage" and a callback, and each finished page then runs the script for that mode.
 * scriptCallback merges the returned images into result and follows either a "nextpage" script or
 * a next url queued on the handler. It hands the merged result to the callback when the chain ends
 * or fails. loadVideo sets mode "m3u8" and gives its callback to the web view; script output and
 * sniffed m3u8 urls go to setJsVideo instead. mode, result, currentUrl and retried are state
 * shared across these callbacks.
 */
package app.crawler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

//js加载方式加载图片
public class MediaLoader implements PageLoader {
    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;
    private Handler handler;

    String mode = "";
    JSONObject result;
    /**
     * Set only by loadImages with a non-null argument; loadVideo leaves it as it was.
     */
    ValueCallback<JSONObject> callback;
    ValueCallback<String> scriptCallback;
    String currentUrl = "";
    Boolean retried = false;
    int count = 0;

    public MediaLoader(final Context context) {
        this.context = context;
        webView = new SniffWebView(context);
        scriptRunner = new ScriptInjector();

        webClient = new SniffWebClient();
        webClient.setMode(1);
        webView.setWebViewClient(webClient);

        handler = new Handler(){
            public void handleMessage(@NonNull Message msg) {
                currentUrl = msg.obj.toString();
                webClient.reset(msg.obj.toString());
                webView.loadUrl(msg.obj.toString());
            }
        };

        scriptCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Without a callback, as when only loadVideo has been called, every non-null
                // script reply goes to setJsVideo.
                if(callback == null || scriptRunner == null || webView == null){
                    if(s != null && webView != null) webView.setJsVideo(s);
                    return;
                }
                if ("true".equals(s)) {
                    scriptRunner.evaluateScript("mhimage", "", webView, scriptCallback);
                    return;
                }
                if ("false".equals(s)) {
                    // "false" ends the chain and delivers what has been merged so far, which is
                    // null if no page was parsed.
                    callback.onReceiveValue(result);
                    return;
                }
                if (s == null || s.length() == 0 || "null".equals(s)) {
                    Log.e("XYBexejs", "error");
                    // In the image modes a failed reply still delivers the partial result; other
                    // modes get null.
                    if("content".equals(mode) || "mhimage".equals(mode)){
                        callback.onReceiveValue(result);
                    }else {
                        callback.onReceiveValue(null);
                    }
                    return;
                }

                Log.e("XYBexejs", s);
                JSONObject page = JSON.parseObject(s);
                String type = page.getString("type");
                if("mhimage".equals(type)) {
                    if (result == null) result = page;
                    else result.getJSONArray("imgs").addAll(page.getJSONArray("imgs"));

                    // An empty page is reloaded once. If the retry is also empty, retried is
                    // cleared and flow continues below, delivering the result unless a next link
                    // applies.
                    if(page.getJSONArray("imgs").size() == 0 && retried == false){
                        retried = true;
                        webView.reload();
                        return;
                    }else {
                        retried = false;
                    }

                    if (page.containsKey("next")) {
                        String nextUrl = page.getString("next");
                        if (nextUrl != null && "nextpage".equals(nextUrl)) {
                            scriptRunner.evaluateScript("nextpage", "", webView, scriptCallback);
                            return;
                        }
                        // Only values longer than 10 characters are treated as urls. Shorter ones,
                        // and null, fall through and deliver the result.
                        if (nextUrl != null && nextUrl.length() > 10) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The current url is not loaded again; the result is delivered instead.
                            if(!nextUrl.equals(currentUrl)){
                                Message msg = new Message();
                                msg.obj = nextUrl;
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                }else {
                    // Replies of any other type never reach the callback; in "m3u8" mode the raw
                    // reply goes to the web view.
                    if("m3u8".equals(mode)){
                        webView.setJsVideo(s);
                    }
                    return;
                }
                // Reached when there is no usable next link, so the callback receives all images
                // merged across the chain.
                callback.onReceiveValue(result);
            }
        };

        webClient.setListener(new PageListener() {
            @Override
            public void onVideoFound(final String m3u8) {
                if ("m3u8".equals(mode) && m3u8 != null && webView != null) {
                    // The sniffed url fills both the referer and the m3u8 field.
                    webView.setJsVideo("{url: [{referer:\"" + m3u8 + "\", m3u8: \"" + m3u8 + "\"}]}");
                }
            }

            @Override
            public void onPageFinished() {
                if (scriptRunner != null && webView != null) {
                    scriptRunner.evaluateScript(mode, "", webView, scriptCallback);
                }
            }

            @Override
            public void onResourcesCounted(final Map<String, String> bodies) {
                Log.e("XYB_HTML", "Count:" + bodies.size());
            }
        });
    }

    @Override
    public void destroy() {
        // Pending next-page messages are dropped first, because handleMessage uses webClient and
        // webView without a null check and both are nulled below.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner = null;
    }

    public void loadImages(String url, ValueCallback<JSONObject> callback) {
        // A null callback keeps the previous callback, mode, accumulator and current url, and only
        // loads the url.
        if (callback != null) {
            this.callback = callback;
            mode = "mhimage";
            result = null;
            currentUrl = url;
        }

        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void loadVideo(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            mode = "m3u8";
            result = null;
            currentUrl = url;
        }

        webView.setCallBack(callback);
        webClient.reset(url);
        // Set after reset. loadImages never calls setMode, so the client stays in this mode for
        // later image loads.
        webClient.setMode(6);
        webView.loadUrl(url);
    }
}
