package app.crawler;

import static app.Harness.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SniffWebClientTest {
    final WebView view = new WebView(RuntimeEnvironment.getApplication());
    final SniffWebClient client = new SniffWebClient();

    WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(view, request(url, false));
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void imagesAreBlankInModesOneTwoAndSix() {
        for (int mode : new int[]{1, 2, 6}) {
            client.setMode(mode);
            WebResourceResponse image = get("http://comic.example/1/01.jpg");
            assertEquals("image/*", image.getMimeType());
            Bitmap blank = BitmapFactory.decodeStream(image.getData());
            assertEquals(1, blank.getWidth());
            assertEquals(1, blank.getHeight());
        }
        client.setMode(3);
        assertNull(get("http://comic.example/1/01.jpg"));
    }

    @Test
    public void modeOneBlocksOtherSitesResourcesNotAllowed() throws Exception {
        client.setMode(1);
        client.onPageStarted(view, "http://novel.example/book/1.html", null);
        WebResourceResponse blocked = get("http://ads.example/track.css");
        assertEquals("*/*", blocked.getMimeType());
        assertEquals("", body(blocked));
        assertNull(get("http://cdn.example/js/jquery.min.js"));
        assertNull(get("http://novel.example/book/1.html"));
    }

    @Test
    public void modeSixInjectsTheSnifferAndSkipsSecurityChecks() throws Exception {
        Map<String, String> pages = new HashMap<>();
        pages.put("/player/1.html", "<html><body><div id=\"video\"></div></body></html>");
        pages.put("/player/check.html", "<html><head><title>安全检测中</title></head><body></body></html>");
        String base = Harness.serve("text/html; charset=utf-8", pages);
        client.setMode(6);

        String player = body(get(base + "/player/1.html"));
        assertTrue(player.startsWith(pages.get("/player/1.html")));
        assertTrue(player.endsWith(ScriptInjector.m3u8InjectTag));
        assertNull(get(base + "/player/check.html"));
    }
}
