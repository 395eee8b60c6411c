package app;

import static app.Harness.XY;
import static app.Harness.call;
import static app.Harness.finish;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.util.Collections;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The README's start (not part of the test run; it asserts nothing): launches MainActivity and
 * plays the Flutter side of a short session, printing each reply. It also plays the host parts
 * that have no engine here: the TTS engine reporting ready and the renderer answering each page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class StartExample {

    @Test
    public void run() {
        DartExecutor dart = Harness.start();

        System.out.println("path -> " + call(dart, XY, "path", null).value);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Object read = call(dart, "fourlambs/something", "xsReadStart",
                Collections.singletonMap("text", "第一章 山门 清晨，钟声响起。")).value;
        System.out.println("xsReadStart -> " + read + ", spoken: " + shadowOf(tts).getLastSpokenText());

        String book = "http://novel.example/book/7/";
        Harness.Reply menu = call(dart, XY, "loadXSMenuAll", book);
        WebView view = Harness.lastView();
        finish(view, "{\"type\":\"cat\",\"content\":{\"chapters\":["
                + "{\"url\":\"" + book + "1.html\",\"text\":\"第一章 山门\",\"index\":0},"
                + "{\"url\":\"" + book + "2.html\",\"text\":\"第二章 试炼\",\"index\":1}],"
                + "\"next\":{\"url\":\"" + book + "index_2.html\",\"text\":\"下一页\"}}}");
        System.out.println("page 2 loading: " + view.getUrl());
        finish(view, "{\"type\":\"cat\",\"content\":{\"chapters\":["
                + "{\"url\":\"" + book + "3.html\",\"text\":\"第三章 下山\",\"index\":0}]}}");
        System.out.println("loadXSMenuAll -> " + menu.value);
    }
}
