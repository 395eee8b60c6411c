/*
 * Drives SniffWebClient directly on a bare WebView, with no plugin around it. Each test sets a
 * mode, passes a sub-frame GET request to shouldInterceptRequest and reads the response; a null
 * response leaves the resource to the WebView. The mode decides whether a url is blanked, blocked,
 * rewritten or passed through. Pages come from a local HttpServer or a raw socket, so the client's
 * own fetch runs over Android's HTTP stack.
 */
package app.crawler;

import static app.Harness.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SniffWebClientTest {
    final WebView view = new WebView(RuntimeEnvironment.getApplication());
    final SniffWebClient client = new SniffWebClient();

    /**
     * Passes false for the main frame, as for a resource the page itself requests.
     */
    WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(view, request(url, false));
    }

    /**
     * Drains the whole response body into a UTF-8 string so its text can be compared.
     */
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
        pages.put("/player/2.html", "<html><body>no charset</body></html>");
        // Each page is served with a utf-8 charset in its content type; in mode 6 the client
        // fetches html pages itself.
        String base = Harness.serve("text/html; charset=utf-8", pages);
        client.setMode(6);

        // A player page comes back as its own body followed by ScriptInjector.m3u8InjectTag. The
        // check page titled 安全检测中 returns null, and a page with no charset in its markup still
        // comes back starting with its body.
        String player = body(get(base + "/player/1.html"));
        assertTrue(player.startsWith(pages.get("/player/1.html")));
        assertTrue(player.endsWith(ScriptInjector.m3u8InjectTag));
        assertNull(get(base + "/player/check.html"));
        assertTrue(body(get(base + "/player/2.html")).startsWith(pages.get("/player/2.html")));
    }

    @Test
    public void aBodyCutShortIsLeftToTheWebView() throws Exception {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so whichever test calls
        // serve first installs the handler for all of them.
        Harness.serve("text/html", new HashMap<>()); // puts Android's http stack in place
        client.setMode(6);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The raw server reads the request headers up to the blank line. It then promises 100
            // bytes of body, sends only the 12 bytes of <html><body> and shuts its output, so the
            // client's read ends short.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n"
                            + "Content-Length: 100\r\n\r\n<html><body>").getBytes());
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/player/3.html";
            // The fetch runs on another thread with a 10 second bound, so a client waiting for the
            // missing bytes fails the assertion instead of hanging. A short body must return null.
            assertNull(Executors.newSingleThreadExecutor().submit(() -> get(url)).get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void certificatesAreCheckedAsThePlatformDoes() throws Exception {
        // Keeps the platform's default SSL socket factory so the test can check afterwards that
        // the https fetch left it in place.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        client.setMode(6);
        // A port that was opened and then closed has no listener, so the https fetch cannot
        // connect and the client must return null.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertNull(get("https://127.0.0.1:" + closed.getLocalPort() + "/player/1.html"));
        assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());

        // Slot 0 records proceed and slot 1 records cancel. The client must cancel on an SSL
        // error, here passed with a null SslError.
        boolean[] proceeded = {false, false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
            public void cancel() { proceeded[1] = true; }
        }, null);
        assertArrayEquals(new boolean[]{false, true}, proceeded);
    }
}
