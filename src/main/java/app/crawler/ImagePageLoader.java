/*
 * Loads comic pages in a hidden web view and streams their image urls to PushImgPlugin, with a
 * null push as the end marker. loadPage starts the chain, and each finished page runs the script
 * for the current mode. scriptCallback reads the reply: "true" reruns the image script and "false"
 * ends the chain. A JSON result of type "mhimage" is pushed, after which either a "nextpage"
 * script runs in place or the next url is queued on the handler, whose message loads it. result,
 * retried and currentUrl are shared by these callbacks across pages.
 */
package app.crawler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import app.plugin.PushImgPlugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

//js加载方式加载图片
public class ImagePageLoader implements PageLoader {
    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;
    private Handler handler;

    String mode = "";
    /**
     * Accumulates every page's images: the first page object becomes the accumulator, and later
     * pages are appended to its imgs array.
     */
    JSONObject result;
    ValueCallback<String> scriptCallback;
    String currentUrl = "";
    Boolean retried = false;
    int count = 0;

    public ImagePageLoader(final Context context) {
        this.context = context;
        webView = new SniffWebView(context);
        scriptRunner = new ScriptInjector();

        webClient = new SniffWebClient();
        webClient.setMode(1);
        webView.setWebViewClient(webClient);

        // Built without a Looper argument, so its messages run on the thread that constructed the
        // loader; the next page is loaded from a queued message rather than inside the script
        // reply.
        handler = new Handler() {
            public void handleMessage(@NonNull Message msg) {
                // Messages queued before destroy can arrive after the fields are nulled, and they
                // are dropped here.
                if(webClient == null || msg == null || msg.obj == null || webView == null){
                    return;
                }
                currentUrl = msg.obj.toString();
                webClient.reset(msg.obj.toString());
                webView.loadUrl(msg.obj.toString());
            }
        };

        scriptCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if ("true".equals(s)) {
                    // The rerun's reply arrives back in this same callback.
                    scriptRunner.evaluateScript("mhimage", "", webView, scriptCallback);
                    return;
                }
                if ("false".equals(s)) {
                    PushImgPlugin.pushImages(null);
                    return;
                }
                if (s == null || s.length() == 0 || "null".equals(s)) {
                    Log.e("XYBexejs", "error");
                    // In "content" mode an empty reply pushes nothing, not even the end marker.
                    if ("content".equals(mode)) {

                    } else {
                        PushImgPlugin.pushImages(null);
                    }
                    return;
                }

                Log.e("XYBexejs", s);
                JSONObject page = JSON.parseObject(s);
                String type = page.getString("type");
                if ("mhimage".equals(type)) {
                    if (result == null) result = page;
                    else result.getJSONArray("imgs").addAll(page.getJSONArray("imgs"));

                    // An empty page is reloaded once; if it is empty again, the empty list is
                    // pushed and then the end marker.
                    if (page.getJSONArray("imgs").size() == 0) {
                        if(retried == false) {
                            retried = true;
                            webView.reload();
                        }else {
                            PushImgPlugin.pushImages(page.getJSONArray("imgs").toJavaList(String.class));
                            PushImgPlugin.pushImages(null);
                        }
                    } else {
                        PushImgPlugin.pushImages(page.getJSONArray("imgs").toJavaList(String.class));

                        retried = false;
                        if (page.containsKey("next")) {
                            String nextUrl = page.getString("next");
                            if (nextUrl != null && "nextpage".equals(nextUrl)) {
                                // The nextpage script acts on the current page, and this callback
                                // handles its reply like a new page.
                                scriptRunner.evaluateScript("nextpage", "", webView, scriptCallback);
                                return;
                            }
                            // Values of 10 characters or fewer, and null, are not urls; they fall
                            // through to the end marker.
                            if (nextUrl != null && nextUrl.length() > 10) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The current url is never requested again; the stream ends instead.
                                if (!nextUrl.equals(currentUrl)) {
                                    Message msg = new Message();
                                    msg.obj = nextUrl;
                                    handler.sendMessage(msg);
                                    return;
                                }
                            }
                        }
                        PushImgPlugin.pushImages(null);
                    }
                }
            }
        };

        webClient.setListener(new PageListener() {
            @Override
            public void onVideoFound(final String m3u8) {
                // Wraps the sniffed url in a JSON-like string with an empty referer before handing
                // it to the web view.
                if ("m3u8".equals(mode) && m3u8 != null && webView != null) {
                    webView.setJsVideo("{url: [{referer:\"\", m3u8: \"" + m3u8 + "\"}]}");
                }
            }

            @Override
            public void onPageFinished() {
                if (scriptRunner != null && webView != null) {
                    // Runs on every finished page, including reloads and loads from the handler,
                    // and always uses the mode current at that moment.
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
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner = null;
    }

    /**
     * Sets the mode and the current url. result and retried keep their values from earlier loads.
     */
    public void loadPage(String url, ValueCallback<JSONObject> callback) {
        mode = "mhimage";
        currentUrl = url;
        webClient.reset(url);
        webView.loadUrl(url);
    }
}
