package app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays Flutter's Dart side and the renderer for the example and the tests. */
public final class Harness {
    public static final String XY = "fourlambs/xybrowser";
    public static final String BOOK = "http://novel.example/book/12/";

    /** Records each WebView as it loads a url, and the body of a POST. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<WebView> views = new ArrayList<>();
        @RealObject
        WebView real;
        public byte[] postData;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (!views.contains(real)) views.add(real);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postData = data;
            loadUrl(url);
        }
    }

    /** What Android answered to one call. */
    public static class Reply implements MethodChannel.Result {
        public Object value;
        public int answers;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answers++;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    /** Launches the app as Android does and returns the engine's Dart side. */
    public static DartExecutor start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    public static Reply call(DartExecutor dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.call(channel, method, arguments, reply);
        return reply;
    }

    public static WebView lastView() {
        return RecordingWebView.views.get(RecordingWebView.views.size() - 1);
    }

    public static ShadowWebView shadow(WebView view) {
        return Shadow.extract(view);
    }

    /** Finishes the page load and answers the script the loader then injects; returns that script. */
    public static String finish(WebView view, String reply) {
        pageFinished(view);
        return answer(view, reply);
    }

    public static void pageFinished(WebView view) {
        shadow(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    /** Answers the script last injected into the page; returns that script. */
    public static String answer(WebView view, String reply) {
        String script = shadow(view).getLastEvaluatedJavascript();
        shadow(view).getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
        idle();
        return script;
    }

    /** JSON written with single quotes. */
    public static String json(String text) {
        return text.replace('\'', '"');
    }

    private static boolean androidHttp;

    /** A reply of the cat script: the chapters, and the next page when next isn't null. */
    public static String cat(String chapters, String next) {
        return json("{'type':'cat','content':{'chapters':[" + chapters + "]"
                + (next == null ? "" : ",'next':{'url':'" + next + "','text':'next'}") + "}}");
    }

    public static String chapter(String name) {
        return "{'url':'" + BOOK + name + ".html','text':'" + name + "'}";
    }

    /** A reply of the mhimage script; next may be null. */
    public static String images(String imgs, String next) {
        return json("{'type':'mhimage','imgs':[" + imgs + "],'next':" + (next == null ? "null" : "'" + next + "'") + "}");
    }

    /** Serves each path's body with its content type from 127.0.0.1; returns the base url. */
    public static String serve(String contentType, Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        if (!androidHttp) {
            // Android's own HTTP stack for http urls, as a device has it, in place of the JDK's.
            androidHttp = true;
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A GET request the page makes for url. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
