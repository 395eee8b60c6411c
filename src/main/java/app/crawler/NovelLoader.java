/*
 * Scrapes novel data from pages in one hidden web view. Each public load method sets mode and
 * loads a url; when the page finishes, the script for that mode runs and its JSON reply is
 * dispatched on its type. "novel" and "spcat" replies are delivered as they are, "cat" replies are
 * merged into firstResult across next links, and "content" replies have their text joined into
 * contentResult for up to five pages. Follow-up pages are loaded by calling loadChapters or
 * loadContent with a null callback, which keeps the accumulators, the callback and, for content,
 * the starting url. An empty reply triggers one reload after the client is switched with
 * setMode(6).
 */
package app.crawler;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class NovelLoader implements PageLoader {
    Context context;
    SniffWebView webView;
    ScriptInjector scriptRunner;
    SniffWebClient webClient;
    String mode = "";
    /**
     * Accumulator for catalog pages: the first "cat" reply is kept, and later pages' chapters are
     * appended to its chapters array.
     */
    JSONObject firstResult;
    JSONArray chapters;
    JSONObject contentResult;
    ValueCallback<JSONObject> callback;
    String url = "";

    /**
     * True after loadCatalog, which delivers only the first page; false after loadChapters, which
     * follows next links and merges every page.
     */
    Boolean firstPageOnly = true;
    int count = 0;
    Boolean retried = false;
    /**
     * Counts the content pages followed after the first; only loadContent with a callback resets
     * it.
     */
    int pageIndex = 0;
    public NovelLoader(final Context context) {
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
                // Nothing is evaluated until some load has supplied a callback.
                if (callback == null || scriptRunner == null || webView == null) return;
                scriptRunner.evaluateScript(mode, "", webView, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (callback == null || webView == null) return;
                        if (s == null || s.length() == 0 || "null".equals(s)) {
                            Log.e("XYBexejs", "error");
                            JSONObject answer = null;

                            // The first empty reply switches the client with setMode(6) and
                            // reloads, and no method here sets it back. A second empty reply in a
                            // row delivers the partial accumulator for "cat" or "content" and null
                            // for other modes.
                            if (retried == false) {
                                retried = true;
                                webClient.setMode(6);
                                webView.reload();
                                return;
                            } else if ("cat".equals(mode)) {
                                answer = firstResult;
                            } else if ("content".equals(mode)) {
                                answer = contentResult;
                            } else {
                                callback.onReceiveValue(null);
                                return;
                            }
                            callback.onReceiveValue(answer);
                            return;
                        }
                        retried = false;
                        Log.e("XYBexejs", s);
                        JSONObject page = JSON.parseObject(s);
                        JSONObject answer = null;

                        String type = page.getString("type");
                        if ("novel".equals(type)) {
                            chapters = page.getJSONObject("content").getJSONArray("chapterurl");
                            // A first chapter whose url starts with "javascript" gets the page url
                            // passed to loadNovel instead.
                            if(chapters != null && chapters.size() > 0 && chapters.getJSONObject(0).get("url").toString().startsWith("javascript")){
                                chapters.getJSONObject(0).remove("url");
                                chapters.getJSONObject(0).put("url", url);
                            }
                            answer = page;
                            if (callback == null) return;
                        } else if ("cat".equals(type)) {
                            if (firstResult == null) {
                                firstResult = page;
                                answer = page;

                                if (firstPageOnly) {
                                    JSONArray pageChapters = page.getJSONObject("content").getJSONArray("chapters");
                                    // retried was cleared just above, so a first page with no
                                    // chapters always reloads. On the reload firstResult is
                                    // already set, so that page's chapters are appended to it and
                                    // the merged result is delivered through the path below.
                                    if(retried == false && pageChapters.size() == 0) {
                                        retried = true;
                                        webClient.setMode(6);
                                        webView.reload();
                                    }else {
                                        if(callback != null) callback.onReceiveValue(page);
                                    }
                                    return;
                                }
                            } else {
                                firstResult.getJSONObject("content").getJSONArray("chapters").addAll(page.getJSONObject("content").getJSONArray("chapters"));
                            }

                            boolean finish = true;

                            // A next url different from the current page is followed, except by
                            // loadCatalog. The body is emptied first, and loadChapters is called
                            // with a null callback so the accumulator and callback are kept.
                            if (!firstPageOnly && page.getJSONObject("content").containsKey("next") && page.getJSONObject("content").getJSONObject("next").containsKey("url")) {
                                String nextUrl = page.getJSONObject("content").getJSONObject("next").getString("url");
                                if (nextUrl.length() > 1 && !nextUrl.equals(webView.getUrl())) {
                                    finish = false;
                                    webView.evaluateJavascript("document.body.innerHTML='';", null);
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {

                                    }
                                    loadChapters(nextUrl, null);
                                }
                            }
                            if (finish == false) return;

                            if (callback == null) return;
                            // lastChapterUrl records the url of the last page loaded in the chain.
                            firstResult.put("lastChapterUrl", webView.getUrl());
                            answer = firstResult;
                        } else if ("content".equals(type)) {
                            if (contentResult == null) {
                                contentResult = page;
                            } else {
                                contentResult.getJSONObject("content").put("content", contentResult.getJSONObject("content").getString("content") + page.getJSONObject("content").getString("content"));
                                // pageIndex is 0 on the first page and is raised before each
                                // follow-up load, so the page read at pageIndex 4 is the fifth. It
                                // is joined and delivered without looking at its next link.
                                if(pageIndex >= 4){ //最多接受五次
                                    callback.onReceiveValue(contentResult);
                                    return;
                                }
                            }
                            if (page.getJSONObject("content").containsKey("next")) {
                                String nextUrl = page.getJSONObject("content").getString("next");
                                if (nextUrl.length() > 1 && !nextUrl.equals(webView.getUrl())) {
                                    // A next url must contain the starting url cut at its last
                                    // dot. From ".../12.html" the prefix is ".../12", so
                                    // ".../12_2.html" is followed, while ".../13.html" ends the
                                    // chapter and delivers the joined text.
                                    if (!nextUrl.contains(url.substring(0, url.lastIndexOf(".")))) {
                                        if(callback != null) {
                                            webView.evaluateJavascript("document.body.innerHTML='';", null);
                                            callback.onReceiveValue(contentResult);
                                        }
                                        return;
                                    }

                                    pageIndex ++;
                                    loadContent(nextUrl, null);
                                    return;
                                }
                            }
                            // No next link, or one pointing at the current page, delivers the text
                            // gathered so far.
                            answer = contentResult;
                        } else if ("spcat".equals(type)) {
                            answer = page;
                            if (callback == null) return;
                        } else {
                            // Replies of any other type are dropped without calling the callback.
                            return;
                        }
                        callback.onReceiveValue(answer);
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
        webView.destroy();
        webView = null;
        webClient = null;
        scriptRunner = null;
    }

    /**
     * A null callback keeps the accumulator, url and flags, and only forces mode to "cat" before
     * loading.
     */
    public void loadCatalog(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            this.callback = callback;
            count = 0;
            firstResult = null;
            this.url = url;
            firstPageOnly = true;
        }
        mode = "cat";

        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void loadChapters(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            this.callback = callback;
            firstPageOnly = false;
            count = 0;
            firstResult = null;
        }
        // Updated even on follow-up calls, so url always holds the latest catalog page.
        this.url = url;
        mode = "cat";

        webClient.reset(url);
        webView.loadUrl(url);
    }

    /**
     * Follow-up pages pass null. This keeps pageIndex, the gathered text and the first page's url,
     * whose prefix the chapter check relies on.
     */
    public void loadContent(String url, ValueCallback<JSONObject> callback) {
        if (callback != null) {
            pageIndex = 0;
            this.callback = callback;
            mode = "content";
            contentResult = null;
            this.url = url;
        }

        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void loadNovel(String url, ValueCallback<JSONObject> callback) {
        // Replaces the callback unconditionally, even with null, and never clears the
        // accumulators.
        this.callback = callback;
        mode = "novel";
        this.url = url;

        // The extra keyword stays set on the client for later loads; nothing in this class clears
        // it.
        webClient.setExtraKeyword("uaredirect");
        webClient.reset(url);
        webView.loadUrl(url);
    }

    public void loadSpecialCatalog(String url, ValueCallback<JSONObject> callback) {
        // A null callback leaves mode, contentResult and url unchanged.
        if (callback != null) {
            this.callback = callback;
            mode = "spcat";
            contentResult = null;
            this.url = url;
        }

        webClient.reset(url);
        webView.loadUrl(url);
    }
}
