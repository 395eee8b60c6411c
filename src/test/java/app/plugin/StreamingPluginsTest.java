/*
 * Drives MenuPlugin and PushImgPlugin through the real channels. Each getMenu or getImg call
 * answers OK at once, and each page the loader's script reads is then pushed back to Dart as a
 * separate call. Harness.finish plays the renderer by firing page finished and answering the
 * injected script; a Dart receiver captures the pushes.
 */
package app.plugin;

import static app.Harness.BOOK;
import static app.Harness.answer;
import static app.Harness.cat;
import static app.Harness.chapter;
import static app.Harness.finish;
import static app.Harness.images;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.Harness;
import app.Harness.RecordingWebView;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MenuPlugin and PushImgPlugin push each page to Flutter as it comes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StreamingPluginsTest {

    @Test
    public void getMenuPushesEachPageUntilStopped() {
        DartExecutor dart = Harness.start();
        List<JSONObject> pushed = new ArrayList<>();
        // Every menu push must use the method push and carry a JSONObject.
        dart.setDartReceiver("fourlambs/menu", call -> {
            assertEquals("push", call.method);
            pushed.add((JSONObject) call.arguments);
        });
        assertEquals("OK", Harness.call(dart, "fourlambs/menu", "getMenu", BOOK).value);
        WebView view = Harness.lastView();
        // Each finished page is pushed, and its next url is loaded in the same view.
        // lastChapterUrl is the page just read, so the pushes show BOOK and then index_2.
        finish(view, cat(chapter("1"), BOOK + "index_2.html"));
        finish(view, cat(chapter("2"), BOOK + "index_3.html"));
        assertEquals(2, pushed.size());
        assertEquals(BOOK, pushed.get(0).getString("lastChapterUrl"));
        assertEquals(BOOK + "index_2.html", pushed.get(1).getString("lastChapterUrl"));

        // Stopped while the third page's script runs: its reply is neither pushed nor followed.
        Harness.pageFinished(view);
        // The stop lands between page finished and the script's answer. Nothing more is pushed and
        // the view stays on index_3, so a stop also drops a reply that is already on its way.
        assertEquals("OK", Harness.call(dart, "fourlambs/menu", "stopGetMenu", null).value);
        answer(view, cat(chapter("3"), BOOK + "index_4.html"));
        assertEquals(2, pushed.size());
        assertEquals(BOOK + "index_3.html", view.getUrl());
    }

    @Test
    public void getImgPushesEachPageThenNull() {
        DartExecutor dart = Harness.start();
        List<Object> pushed = new ArrayList<>();
        dart.setDartReceiver("fourlambs/pushImg", call -> {
            assertEquals("pushImgs", call.method);
            pushed.add(call.arguments);
        });
        // getImg answers OK at once; the images arrive later as pushImgs calls.
        assertEquals("OK", Harness.call(dart, "fourlambs/pushImg", "getImg", "http://comic.example/1/1.html").value);
        WebView view = Harness.lastView();
        // Each page pushes its image list. The empty next on the second page ends the stream with
        // a final null push.
        finish(view, images("'a.jpg','b.jpg'", "http://comic.example/1/2.html"));
        assertEquals("http://comic.example/1/2.html", view.getUrl());
        finish(view, images("'c.jpg'", ""));
        assertEquals(Arrays.asList(Arrays.asList("a.jpg", "b.jpg"), Collections.singletonList("c.jpg"), null), pushed);

        // A next url that is the page itself or null, and a failed script, end the stream too.
        for (String reply : new String[]{images("'a.jpg'", "http://comic.example/2/1.html"),
                images("'a.jpg'", null), "null"}) {
            // Each case starts a fresh run on comic 2 page 1. A next equal to the page url, or a
            // null next, pushes [a.jpg] and then null; a script reply of "null" pushes only null.
            pushed.clear();
            Harness.call(dart, "fourlambs/pushImg", "getImg", "http://comic.example/2/1.html");
            finish(Harness.lastView(), reply);
            assertEquals("null".equals(reply) ? Collections.singletonList(null)
                    : Arrays.asList(Collections.singletonList("a.jpg"), null), pushed);
        }
    }
}
