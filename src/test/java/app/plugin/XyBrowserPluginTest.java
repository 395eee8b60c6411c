/*
 * Calls each method of the fourlambs/xybrowser channel and plays the page for it. Every call makes
 * a loader whose WebView gets recorded, and Harness.finish fires page finished and answers the
 * script the loader injects. Reply records what reached Dart and how many times. The tests cover
 * single-page methods, methods that follow next pages and merge them, the single retry on an empty
 * reply, video sniffing through the web client, and the cap on pending loaders.
 */
package app.plugin;

import static app.Harness.BOOK;
import static app.Harness.XY;
import static app.Harness.answer;
import static app.Harness.cat;
import static app.Harness.chapter;
import static app.Harness.finish;
import static app.Harness.images;
import static app.Harness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.Harness;
import app.Harness.RecordingWebView;
import app.Harness.Reply;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class XyBrowserPluginTest {
    /**
     * A new engine is started before each test. Tests reach the newest view through lastView, or
     * slice views starting from a size taken first.
     */
    DartExecutor dart;

    @Before
    public void start() {
        dart = Harness.start();
    }

    Reply call(String method, Object arguments) {
        return Harness.call(dart, XY, method, arguments);
    }

    /**
     * Collects content.chapters[].url from the answered JSONObject, in order.
     */
    static List<Object> chapterUrls(Reply reply) {
        return ((JSONObject) reply.value).getJSONObject("content").getJSONArray("chapters").stream()
                .map(c -> ((JSONObject) c).get("url")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void pathIsTheDownloadFolderOfThePackage() {
        // path answers a folder under Download named after the package.
        assertTrue(call("path", null).value.toString().endsWith("/Download/app.xybrowser"));
    }

    @Test
    public void loadSiteAnswersTheSiteScriptReply() {
        // loadSite injects a script ending in xySite(). Its reply is answered as a JSONObject
        // equal to JSON.parseObject of the same text.
        Reply reply = call("loadSite", "http://video.example/");
        String site = json("{'menus':[{'title':'Films','url':'http://video.example/film/'}],'channelContent':[],'next':{'page':[]}}");
        String script = finish(Harness.lastView(), site);
        assertTrue(script.contains("xySite();"));
        assertEquals(JSON.parseObject(site), reply.value);
    }

    @Test
    public void analysisConfigByDomainFindsTheSearchForm() {
        // A null domain answers null, with no page to play.
        assertNull(call("analysisConfigByDomain", null).value);

        String config = json("{'method':'get','url':'http://video.example/vodsearch/?wd=','tag':'wd','charset':'utf-8'}");
        Reply found = call("analysisConfigByDomain", "http://video.example");
        // The config script ends in getSearch(), and the answer is the parsed config.
        assertTrue(finish(Harness.lastView(), config).contains("getSearch();"));
        assertEquals(JSON.parseObject(config), found.value);

        // A page where the script finds nothing moves on to the first common search path.
        Reply retried = call("analysisConfigByDomain", "http://novel.example");
        WebView view = Harness.lastView();
        // A "null" reply is not answered. The same view moves to /s.php on the domain and waits
        // for that page's reply.
        finish(view, "null");
        assertEquals(0, retried.answers);
        assertEquals("http://novel.example/s.php", view.getUrl());
        finish(view, config);
        assertEquals(JSON.parseObject(config), retried.value);
    }

    Reply search(String method, String url, String charset, Map<String, Object> values) {
        // Builds the searchByConfig argument: a config with method, url, tag wd and an optional
        // charset and values, plus the search value 斗罗.
        Map<String, Object> config = new HashMap<>();
        config.put("method", method);
        config.put("url", url);
        config.put("tag", "wd");
        if (charset != null) config.put("charset", charset);
        if (values != null) config.put("values", values);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("config", config);
        arguments.put("val", "斗罗");
        return call("searchByConfig", arguments);
    }

    @Test
    public void searchByConfigBuildsTheRequestAndAnswersTheSearchReply() throws Exception {
        Reply placeholder = search("get", "http://video.example/so/{key}.html", null, null);
        WebView view = Harness.lastView();
        // With no charset given, the {key} in the url is replaced by the value's UTF-8 bytes,
        // percent-escaped.
        assertEquals("http://video.example/so/%E6%96%97%E7%BD%97.html", view.getUrl());
        String results = json("{'content':[{'title':{'text':'斗罗大陆','url':'http://video.example/v/1/'},'url':'http://video.example/v/1/'}]}");
        // The search script calls getSearchResult with the value in single quotes.
        assertTrue(finish(view, results).contains("getSearchResult('斗罗');"));
        assertEquals(JSON.parseObject(results), placeholder.value);

        // An empty reply reloads the page once, and only the reloaded page's reply is answered.
        Reply reloaded = search("get", "http://video.example/so/{key}.html", null, null);
        view = Harness.lastView();
        // The empty reply triggers one reload, counted by the shadow. The first reply after it is
        // answered, so answers goes from 0 to 1.
        finish(view, "null");
        assertEquals(0, reloaded.answers);
        assertEquals(1, Harness.shadow(view).getReloadInvocations());
        finish(view, results);
        assertEquals(1, reloaded.answers);
        assertEquals(JSON.parseObject(results), reloaded.value);

        Map<String, Object> values = new LinkedHashMap<>();
        values.put("wd", "");
        values.put("submit", "1");
        // A get with values appends the pairs in map order. wd, the tag, is filled with the value
        // percent-escaped in GBK, and submit keeps its own value 1.
        search("get", "http://novel.example/search.php", "gbk", values);
        assertEquals("http://novel.example/search.php?wd=%B6%B7%C2%DE&submit=1", Harness.lastView().getUrl());

        // A post loads the bare url and sends the same pairs as the body, with the value as raw
        // GBK bytes rather than escaped.
        search("post", "http://novel.example/search.php", "gbk", values);
        RecordingWebView posted = (RecordingWebView) Harness.shadow(Harness.lastView());
        assertEquals("http://novel.example/search.php", posted.getLastLoadedUrl());
        assertEquals("wd=斗罗&submit=1", new String(posted.postData, Charset.forName("gbk")));
    }

    @Test
    public void loadXSMenuDeliversTheFirstPageOnly() {
        Reply menu = call("loadXSMenu", BOOK);
        WebView view = Harness.lastView();
        // loadXSMenu answers with the first page's chapters and does not follow next, so the view
        // stays on BOOK.
        finish(view, cat(chapter("1") + "," + chapter("2"), BOOK + "index_2.html"));
        assertEquals(BOOK, view.getUrl());
        assertEquals(Arrays.asList(BOOK + "1.html", BOOK + "2.html"), chapterUrls(menu));

        // An empty chapter list reloads once before anything is delivered.
        Reply empty = call("loadXSMenu", BOOK);
        view = Harness.lastView();
        // An empty chapter list counts as an empty reply: the page reloads once, and the reloaded
        // page's chapters are then answered.
        finish(view, cat("", null));
        assertEquals(0, empty.answers);
        assertEquals(1, Harness.shadow(view).getReloadInvocations());
        finish(view, cat(chapter("1"), null));
        assertEquals(Collections.singletonList(BOOK + "1.html"), chapterUrls(empty));
    }

    @Test
    public void loadXSMenuAllMergesThePages() {
        Reply menu = call("loadXSMenuAll", BOOK);
        WebView view = Harness.lastView();
        // loadXSMenuAll holds its answer while a next page exists and loads that page. It answers
        // once with the chapters of every page in order, and lastChapterUrl is the last page read,
        // here index_2.
        finish(view, cat(chapter("1") + "," + chapter("2"), BOOK + "index_2.html"));
        assertEquals(0, menu.answers);
        finish(view, cat(chapter("3"), null));
        assertEquals(Arrays.asList(BOOK + "1.html", BOOK + "2.html", BOOK + "3.html"), chapterUrls(menu));
        assertEquals(BOOK + "index_2.html", ((JSONObject) menu.value).getString("lastChapterUrl"));
    }

    @Test
    public void loadSPMenuAnswersThePlayLines() {
        Reply menu = call("loadSPMenu", "http://video.example/v/1/");
        String lines = json("{'type':'cat','content':{'chapters':[{'title':{'text':'Line 1','url':''},"
                + "'playlist':[{'text':'EP1','url':'http://video.example/play/1-1.html','index':0}]}]}}");
        // The play lines are answered exactly as the script returned them: one chapter per line,
        // each with its playlist.
        assertTrue(finish(Harness.lastView(), lines).contains("getSpCatList();"));
        assertEquals(JSON.parseObject(lines), menu.value);
    }

    @Test
    public void loadInfoReplacesAJavascriptFirstChapter() {
        // Both info methods run getNovelInfo(). A first chapterurl of javascript:void(0) comes
        // back as the requested url.
        for (String method : Arrays.asList("loadXSInfoByURL", "loadSPInfoByURL")) {
            Reply info = call(method, BOOK);
            assertTrue(finish(Harness.lastView(), json("{'type':'novel','content':{'title':{'text':'Book'},"
                    + "'chapterurl':[{'url':'javascript:void(0)','text':'Read'}]}}")).contains("getNovelInfo();"));
            JSONObject first = ((JSONObject) info.value).getJSONObject("content").getJSONArray("chapterurl").getJSONObject(0);
            assertEquals(BOOK, first.getString("url"));
        }
    }

    /**
     * A content reply carrying the page's text and a next link to BOOK plus next plus .html.
     */
    static String text(String content, String next) {
        return json("{'type':'content','content':{'content':'" + content + "','next':'" + BOOK + next + ".html'}}");
    }

    @Test
    public void loadXSContentJoinsThePagesOfOneChapter() {
        Reply content = call("loadXSContent", BOOK + "12.html");
        WebView view = Harness.lastView();
        // A next of 12_2 is loaded and a next of 13 is not; the two texts are joined in order as
        // AB.
        finish(view, text("A", "12_2"));
        assertEquals(BOOK + "12_2.html", view.getUrl());
        finish(view, text("B", "13"));
        assertEquals("AB", ((JSONObject) content.value).getJSONObject("content").getString("content"));

        Reply longChapter = call("loadXSContent", BOOK + "12.html");
        view = Harness.lastView();
        // Pages 12 through 12_5 are read, and page 5's next, 12_6, is never loaded. The run ends
        // after five pages, with p1 to p5 joined.
        for (int page = 1; page <= 5; page++) {
            finish(view, text("p" + page, "12_" + (page + 1)));
        }
        assertEquals(BOOK + "12_5.html", view.getUrl());
        assertEquals("p1p2p3p4p5", ((JSONObject) longChapter.value).getJSONObject("content").getString("content"));
    }

    @Test
    public void loadMHImageMergesThePages() {
        Reply comic = call("loadMHImage", "http://comic.example/1/1.html");
        WebView view = Harness.lastView();
        // loadMHImage injects getMhImages() and follows each next url. An empty next ends the run
        // and answers every image in page order.
        assertTrue(finish(view, images("'a.jpg','b.jpg'", "http://comic.example/1/2.html")).contains("getMhImages();"));
        assertEquals("http://comic.example/1/2.html", view.getUrl());
        finish(view, images("'c.jpg'", ""));
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), ((JSONObject) comic.value).getJSONArray("imgs"));

        // A next url that is the page itself, or null, ends the run with what was gathered.
        Reply self = call("loadMHImage", "http://comic.example/1/1.html");
        // A next equal to the current page, or a null next, answers at once with what has been
        // gathered.
        finish(Harness.lastView(), images("'a.jpg'", "http://comic.example/1/1.html"));
        assertEquals(Collections.singletonList("a.jpg"), ((JSONObject) self.value).getJSONArray("imgs"));
        Reply none = call("loadMHImage", "http://comic.example/1/1.html");
        finish(Harness.lastView(), images("'a.jpg'", null));
        assertEquals(Collections.singletonList("a.jpg"), ((JSONObject) none.value).getJSONArray("imgs"));
    }

    @Test
    public void loadMHImageTurnsPagesInPlace() {
        Reply comic = call("loadMHImage", "http://comic.example/2/");
        WebView view = Harness.lastView();
        // A next of nextpage turns the page within the same document: the loader injects
        // gotoNextPage(). A true answer makes it read the images again, and false ends the run
        // with a single answer of a and b.
        finish(view, images("'a.jpg'", "nextpage"));
        assertTrue(Harness.shadow(view).getLastEvaluatedJavascript().endsWith("gotoNextPage();"));
        assertTrue(answer(view, "true").endsWith("gotoNextPage();"));
        answer(view, images("'b.jpg'", "nextpage"));
        answer(view, "false");
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), ((JSONObject) comic.value).getJSONArray("imgs"));
        assertEquals(1, comic.answers);
    }

    @Test
    public void loadVideoUrlAnswersTheSniffedStreamOnce() throws Exception {
        String base = Harness.serve("application/vnd.apple.mpegurl",
                Collections.singletonMap("/hls/index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n"));
        Reply video = call("loadVideoUrl", base + "/play/1.html");
        WebView view = Harness.lastView();
        String stream = base + "/hls/index.m3u8";
        // Passes the web client a request for the served .m3u8 url. The loader answers with that
        // url as both m3u8 and referer.
        Harness.shadow(view).getWebViewClient().shouldInterceptRequest(view, Harness.request(stream, false));
        Harness.idle();
        JSONObject found = ((JSONObject) video.value).getJSONArray("url").getJSONObject(0);
        assertEquals(stream, found.getString("m3u8"));
        assertEquals(stream, found.getString("referer"));

        // A later report from the page's xyssjs bridge is not delivered again.
        Object bridge = Harness.shadow(view).getJavascriptInterface("xyssjs");
        java.lang.reflect.Method setVideo = bridge.getClass().getMethod("setVideo", String.class);
        setVideo.setAccessible(true);
        setVideo.invoke(bridge, json("{'url':[{'referer':'','m3u8':'" + base + "/other.m3u8'}]}"));
        Harness.idle();
        assertEquals(1, video.answers);
    }

    @Test
    public void failedScriptRetriesOnceThenDelivers() {
        Reply site = call("loadSite", "http://video.example/");
        WebView view = Harness.lastView();
        // The first empty reply ("null") reloads once. A second empty reply ("" here) is answered
        // as null rather than retried.
        finish(view, "null");
        assertEquals(0, site.answers);
        assertEquals(1, Harness.shadow(view).getReloadInvocations());
        finish(view, "");
        assertEquals(1, site.answers);
        assertNull(site.value);

        Reply content = call("loadXSContent", BOOK + "12.html");
        view = Harness.lastView();
        finish(view, text("A", "12_2"));
        // Mid-chapter, a "null" after page A reloads once. A second "null" ends the run and
        // answers the text joined so far, A.
        finish(view, "null");
        assertEquals(0, content.answers);
        finish(view, "null");
        assertEquals("A", ((JSONObject) content.value).getJSONObject("content").getString("content"));
    }

    @Test
    public void unknownMethodsAndTooManyPendingLoaders() {
        // An unknown method answers notImplemented.
        assertTrue(call("openBook", BOOK).notImplemented);

        // A comic whose next page is still queued when the loader is destroyed loads nothing more.
        call("loadMHImage", "http://comic.example/1/1.html");
        WebView comic = Harness.lastView();
        Harness.pageFinished(comic);
        // The callback is answered without Harness.idle, so the main looper has not yet run the
        // step that loads page 2.
        Harness.shadow(comic).getLastEvaluatedJavascriptCallback().onReceiveValue(images("'a.jpg'", "http://comic.example/1/2.html"));

        int before = RecordingWebView.views.size();
        // With the comic pending, thirty more loads make 31 pending loaders. Ten are destroyed,
        // the comic and indexes 0 to 8, which leaves 21.
        for (int i = 0; i < 30; i++) {
            call("loadXSContent", BOOK + i + ".html");
        }
        List<WebView> mine = RecordingWebView.views.subList(before, before + 30);
        // At most 21 stay pending, so the oldest nine of these thirty are destroyed.
        assertTrue(Harness.shadow(mine.get(8)).wasDestroyCalled());
        assertFalse(Harness.shadow(mine.get(9)).wasDestroyCalled());
        assertTrue(Harness.shadow(comic).wasDestroyCalled());
        // Running the queued work now loads nothing, so the destroyed comic view stays on page 1.
        Harness.idle();
        assertEquals("http://comic.example/1/1.html", comic.getUrl());
    }
}
