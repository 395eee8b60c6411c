/*
 * WebViewClient that watches and rewrites a page's resource traffic to spot video playlists and to
 * tell its listener when a page has settled. shouldInterceptRequest blanks images, then passes GET
 * and POST requests in intercepting modes to handleRequest, which filters by mode and may fetch
 * the resource itself through fetchResponse. fetchResponse re-decodes HTML in its declared
 * charset, stores bodies in responseBodies, reports playlists and can append an injected tag. A
 * response whose MIME type is "302" is a marker that sends the request back to WebView's own
 * loading. Completion reaches the listener from onPageFinished or from a 15 s idle timer.
 */
package app.crawler;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class SniffWebClient extends WebViewClient {

    private PageListener listener;
    private Timer idleTimer;
    private String pendingUrl;

    /**
     * Keyed by resource URL and holding lowercased text; it is a concurrent map because
     * fetchResponse fills it from WebView's background request thread while onPageStarted clears
     * it.
     */
    public Map<String, String> responseBodies = new ConcurrentHashMap<String, String>();

    /**
     * Filled by the String overload of shouldOverrideUrlLoading and cleared by reset and
     * onPageStarted; every value is "0".
     */
    public Map<String, String> overrideUrls = new HashMap<String, String>();

    private boolean interceptEnabled = false;
    /**
     * Selects the rules: shouldIntercept is false for 0, 2 and 3, images are blanked in 1, 2 and
     * 6, and handleRequest has its own branches for 1 and 6.
     */
    private int mode = 0;
    private String extraKeyword = null;
    /**
     * Address of the page being loaded. onPageStarted sets it, handleRequest sets it in mode 1
     * when it is unset, and a redirect replaces it; reset, fetch errors and the title check clear
     * it.
     */
    private String currentUrl = null;
    /**
     * Sent again by fetchResponse when it fetches a POST itself; reset clears it.
     */
    private byte[] postBody = null;
    /**
     * Substrings that let a .js URL through the mode-1 filter in isAllowedUrl.
     */
    String[] allowedScriptPatterns = new String[]{
            "entry.read.","app.", "crypto-js.", "globalcdn/hxcms/","vendor.","vendors.","comm.","common.","vendor.",
            "ohmanhua.com/js",  "jquery.", "jquery-", "mip.js", "mip-link.js", "comic.js", "config.js", "theme.js",
            "baiduTemplate.", "qrcode.js", "movie.js", "encrypt", "custom.", "show.", "public."

    };

    /**
     * Fetches the request again with HttpURLConnection so its body can be inspected. It returns a
     * real response, an empty one that blocks the resource, or the "302" marker.
     */
    private WebResourceResponse fetchResponse(WebResourceRequest request) throws IOException {
        byte[] bodyData = null;
        Map<String, String> headers = new HashMap<String, String>();
        // The headers are copied so they can be sent again and checked for Referer and
        // Sec-Fetch-Dest.
        headers.putAll(request.getRequestHeaders());
        String urlStr = request.getUrl().toString();

        URL url = new URL(urlStr);
        HttpURLConnection conn;

        if (urlStr.startsWith("https")) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            conn = httpsConn;
            for (String key : headers.keySet()) {
                httpsConn.setRequestProperty(key, headers.get(key));
            }
            // When no Referer was sent, currentUrl stands in as the referring page.
            if (!headers.containsKey("Referer") && currentUrl != null) {
                httpsConn.setRequestProperty("Referer", currentUrl);
            }
        } else {
            conn = (HttpURLConnection) url.openConnection();
            conn.setChunkedStreamingMode(0);

            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
            if (!headers.containsKey("Referer") && currentUrl != null) {
                conn.setRequestProperty("Referer", currentUrl);
            }
        }

        // A script request, judged by Sec-Fetch-Dest, never gets the injected tag below.
        boolean isScript = headers.containsKey("Sec-Fetch-Dest") && "script".equals(headers.get("Sec-Fetch-Dest"));

        // This is a static setting, so it applies to every HttpURLConnection in the process.
        HttpURLConnection.setFollowRedirects(true);

        conn.setRequestMethod(request.getMethod());
        conn.setConnectTimeout(10000);
        // Only the stored search body is written, whatever body the WebView's own POST carried.
        if (request.getMethod().equals("POST") && postBody != null && postBody.length > 0) {
            OutputStream out = conn.getOutputStream();
            out.write(postBody);
            out.flush();
        }
        conn.connect();
        // enc starts as the name of the platform default charset and changes only if the page
        // declares a different gb or utf charset.
        String enc = Charset.defaultCharset().displayName();
        // For the current page, a 301 or 302 to a new address becomes the new currentUrl, and the
        // marker lets WebView follow the redirect itself.
        if (urlStr.equals(currentUrl) && (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
            String nextUrl = conn.getHeaderField("Location");
            if (!nextUrl.equals(urlStr)) {// 记录跳转地址,交由webview自行加载
                currentUrl = nextUrl;
                return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
            }
        }

        // Only statuses 200 to 298 are read; any other code ends in the marker at the bottom.
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 299) {
            InputStream in = conn.getInputStream();
            // HTML, and any type containing "mpeg" such as the HLS playlist type, is buffered
            // whole; other types stream through unchanged.
            if (conn.getContentType() != null
                    && (conn.getContentType().contains("text/html") || conn.getContentType().contains("mpeg"))) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                // 读取出错时放弃拦截,交由webview自行加载
                while ((len = in.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }

                bodyData = baos.toByteArray();

                // 采集一些常出现编码和页面源代码出现不一致的
                String content = baos.toString().toLowerCase();
                // baos.toString decodes with the platform charset, so this first search runs on
                // that decoding, lowercased.
                int start = content.indexOf("charset");
                if (start > 0) {
                    // With a UTF-8 default, '<meta charset="gbk">' gives a window starting
                    // 'charset="gbk">', which holds "gb" but not "utf-8". After spaces are
                    // removed, '=' sits at 7 and the next quote from index 9 is at 12, so the
                    // substring from 8 to 12, without its quote, is "gbk" and the body is decoded
                    // again as gbk. A declaration with no quote left in the 25-char window is
                    // ignored.
                    String charset = content.substring(start, Math.min(start + 25, content.length()));
                    if ((charset.contains("gb") || charset.contains("utf")) && !charset.contains(enc.toLowerCase())) {
                        charset = charset.replace(" ", "");
                        start = charset.indexOf("=");
                        int end = charset.indexOf("\"", start + 2);
                        if (end > 0) {
                            charset = charset.substring(start + 1, end);
                            charset = charset.replace("\"", "");
                            if (!enc.toLowerCase().equals(charset)) {
                                content = new String(bodyData, charset);
                                enc = charset;
                            }
                        }

                    }
                }

                // The stored text is the lowercased copy, and the listener gets the whole map
                // after every body is stored.
                responseBodies.put(request.getUrl().toString(), content);

                if (listener != null) {
                    listener.onResourcesCounted(responseBodies);

                    // Since content is lowercased, this matches an M3U playlist header in any
                    // case; the stream URL goes to the listener and the WebView gets an empty
                    // page.
                    if (content.startsWith("#extm3u")) {
                        listener.onVideoFound(urlStr);
                        return new WebResourceResponse("text/html", "utf-8",
                                new ByteArrayInputStream("".getBytes()));
                    }
                }
                // If the text before the first </title> holds this phrase, currentUrl is dropped
                // and the marker hands the page back to WebView.
                if (content.indexOf("</title>") > 0
                        && content.substring(0, content.indexOf("</title>")).contains("安全检测")) {
                    currentUrl = null;
                    return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                // Any URL containing ".js" is returned as JavaScript with its original bytes, in
                // the detected charset.
                if (urlStr.contains(".js")) {
                    return new WebResourceResponse("application/javascript", enc, new ByteArrayInputStream(bodyData));
                }

                boolean isHtml = false;
                // isHtml needs the literal "<html>" and "<body>" tags plus a video-related word,
                // so tags that carry attributes do not count.
                if (content.contains("<body>") && content.contains("<html>")) {
                    if (content.contains("m3u") || content.contains("mp4") || content.contains("video")
                            || content.contains("hls") || content.contains("player")) {
                        isHtml = true;
                    }
                }

                // In mode 6, matching non-script responses get ScriptInjector.m3u8InjectTag
                // appended after the page bytes, encoded in the detected charset.
                if (!isScript && 6 == mode
                        && (urlStr.equals(currentUrl) && urlStr.contains("m3u") || urlStr.contains("mp4")
                                || urlStr.contains("hls") || urlStr.contains("player") || isHtml)) {
                    byte[] tagBytes = ScriptInjector.m3u8InjectTag.getBytes(enc);
                    baos.write(tagBytes, 0, tagBytes.length);
                    bodyData = baos.toByteArray();
                }

                // Returns the original bytes, not the lowercased text, so the page keeps its case.
                return new WebResourceResponse("text/html", enc, new ByteArrayInputStream(bodyData));
            } else {
                // 这应该是一个静态文件不需要修改处理
                if (conn.getContentType() == null) {
                    return new WebResourceResponse("text/html", enc, in);
                } else {
                    // Removes the exact text ';' plus the lowercased charset name from the content
                    // type before passing the stream through.
                    return new WebResourceResponse(conn.getContentType().replace(";" + enc.toLowerCase(), ""), enc, in);
                }
            }

        }

        return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * True for every mode except 0, 2 and 3, so modes 1 and 6 are intercepted.
     */
    private boolean shouldIntercept() {
        return (mode != 3 && mode != 0 && mode != 2);

    }

    /**
     * Lets through a URL that contains extraKeyword (only when it has two or more characters), any
     * /api/video/ path, and .js URLs that match allowedScriptPatterns; everything else gets false.
     */
    private boolean isAllowedUrl(String u) {
        if (extraKeyword != null && extraKeyword.length() > 1 && u.contains(extraKeyword)) {
            return true;
        }

        if (u.contains("/api/video/")) {
            return true;
        }

        if (!u.contains(".js")) {
            return false;
        }
        for(String k:allowedScriptPatterns){
            if(u.contains(k)){
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the mode's filter. It returns a response, null (which blocks the resource in mode 1
     * and leaves it to WebView in mode 6), or the marker.
     */
    private WebResourceResponse handleRequest(WebResourceRequest request, WebView view) {
        try {
            String u = request.getUrl().toString();

            if (mode == 6) { // mode为6是播放上的嗅探
                // In mode 6, scripts and stylesheets go back to WebView, and .ts segments return
                // null, which also falls back to WebView.
                if (u.contains(".js") || u.contains(".css")) {
                    return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                if (u.endsWith(".ts")) {
                    return null;
                }

                // A main-frame page with none of these words skips fetchResponse and goes on to
                // the interceptEnabled check; every other request is fetched and inspected.
                if (request.isForMainFrame()
                        && !(u.contains("m3u") || u.contains("cdn") || u.contains("jiexi") || u.contains("jx")
                                || u.contains("hls") || u.contains("player"))) {

                } else {
                    return fetchResponse(request);
                }
            }

            if (mode == 1) {
                // currentUrl未赋值时以当前请求地址为准
                if(currentUrl==null){
                    currentUrl=u;
                }
                String linkName = request.getUrl().getHost();

                String head=currentUrl;
                if(head!=null&&head.contains("=")){
                    head=head.substring(0, head.indexOf("="));
                }

                boolean domainNot=head==null||(head.indexOf(linkName)+linkName.length()+1>=head.length())||!u.startsWith(head);

                // 与当前页面地址不符且不在允许列表中的资源返回null
                if (domainNot) {
                    if (currentUrl != null && !u.equals(currentUrl) && !isAllowedUrl(u)) {
                        return null;
                    }
                }

            }

            // With interceptEnabled false, the marker leaves any request that passed the filter to
            // WebView.
            if (interceptEnabled) {
                return fetchResponse(request);
            } else {
                return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
            }

        } catch (IOException e) {
            // A failed fetch clears currentUrl so the next mode-1 request sets it again, and the
            // marker lets WebView try the load.
            e.printStackTrace();
            currentUrl=null;
            return new WebResourceResponse("302", "utf-8", new ByteArrayInputStream("".getBytes()));
        }
    }

    /**
     * Created with the no-argument constructor, it posts to the looper of the thread that builds
     * this client, which moves the idle callback off the Timer thread.
     */
    private Handler idleHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onPageFinished();
            }
        }
    };

    /**
     * Replaces any running timer with one that fires once after 15 s; when it fires it clears
     * itself and has idleHandler call onPageFinished.
     */
    private void startIdleTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cancelIdleTimer();
                idleHandler.sendEmptyMessage(0);
            }
        };
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        idleTimer = new Timer();
        idleTimer.schedule(task, 15000);
    }

    /**
     * Stops and drops the idle timer, so the next start creates a new one.
     */
    private void cancelIdleTimer() {
        this.pendingUrl = null;
        if (this.idleTimer != null) {
            this.idleTimer.cancel();
            this.idleTimer.purge();
            this.idleTimer = null;
        }
    }

    public void setExtraKeyword(String kw) {
        this.extraKeyword = kw;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(PageListener pageListener) {
        this.listener = pageListener;
    }

    public void setPostBody(byte[] body) {
        this.postBody = body;
    }

    public void reset(String url) {
        currentUrl = null;
        postBody = null;
        overrideUrls.clear();
    }

    @Override
    public void onLoadResource(WebView view, String u) {
        Log.v("XYBonLoadResource", u);
        if (currentUrl != null && !currentUrl.equals(u)) {
            cancelIdleTimer();
        }
        if (currentUrl == null || currentUrl.equals(u)) {
            startIdleTimer();
        }
    }

    @Override
    public void onPageFinished(WebView view, String u) {
        // The timer is dropped so the idle path does not report this page again.
        cancelIdleTimer();

        if (listener != null) {
            listener.onPageFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Sets the page address used for the Referer, redirect and mode-1 checks, and clears the
        // bodies and overrides kept from the last page.
        currentUrl = url;
        Log.v("XYBonPageStarted", url);
        responseBodies.clear();
        overrideUrls.clear();
    }

    @Override

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e("XYBonReceivedError", request.getUrl() + "_" + error);
        // Only a main-frame failure stops the idle countdown; sub-resource errors leave it
        // running.
        if (request.isForMainFrame()) {
            cancelIdleTimer();
        }

        super.onReceivedError(view, request, error);
    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load instead of letting it go on.
        handler.cancel();
    }
 
    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // In modes 1, 2 and 6, any URL containing an image extension gets a generated 1x1 PNG, so
        // the real image is not fetched.
        if ((mode == 1 || mode == 6 || mode == 2)
                && (request.getUrl().toString().contains(".jpg") ||
                        request.getUrl().toString().contains(".gif") ||
                        request.getUrl().toString().contains(".webp") ||
                        request.getUrl().toString().contains(".png") ||
                        request.getUrl().toString().contains(".ico"))){

            // 图片以1x1空白图代替
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return new WebResourceResponse("image/*", "utf-8",
                    new ByteArrayInputStream(baos.toByteArray()));
        }


        Log.e("XYBshouldIntercept",request.getUrl().toString());

        // Other methods, and every request in modes that do not intercept, go straight to the
        // default handling.
        if (request.getMethod().equals("GET") || request.getMethod().equals("POST")) {
            if (shouldIntercept()) {
                WebResourceResponse webResource = handleRequest(request, view);
                if (webResource != null) {
                    // A "302" MIME type is the marker, and it falls through to super.
                    if (!webResource.getMimeType().equals("302")) {
                        return webResource;
                    }
                } else {
                    // When handleRequest returns null in mode 1, the resource is blocked with an
                    // empty body; .json URLs are the exception and load normally.
                    if (mode == 1 && !request.getUrl().toString().endsWith(".json")) {
                        // 返回空内容拦截该资源
                        return new WebResourceResponse("*/*", "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.e("XYBUrlLoading", request.getUrl() + "_");

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Records each navigation target passed to this String overload before the default
        // handling runs.
        overrideUrls.put(url, "0");
        return super.shouldOverrideUrlLoading(view, url);
    }

}
