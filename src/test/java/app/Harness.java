package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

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
        public boolean answered;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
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
        shadow(view).getWebViewClient().onPageFinished(view, view.getUrl());
        String script = shadow(view).getLastEvaluatedJavascript();
        shadow(view).getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
        idle();
        return script;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
