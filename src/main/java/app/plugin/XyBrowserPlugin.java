/*
 * Flutter plugin on one method channel that starts web-based loaders (site, search, novel catalog,
 * chapters, info and content, images, video URL) and answers each call when its loader finishes,
 * plus a "path" call. Each loader is added to the static pendingRequests before it starts. Its
 * callback goes to a finish helper, which replies with the JSONObject, removes the loader from the
 * list and destroys it. Before each call, onMethodCall caps the list by destroying the oldest
 * loader once more than 20 are pending.
 */
package app.plugin;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.crawler.MediaLoader;
import app.crawler.NovelLoader;
import app.crawler.PageLoader;
import app.crawler.SearchWebView;
import app.crawler.VideoWebView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class XyBrowserPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Shared by every instance. Entries are in start order, so index 0 is the oldest unfinished
     * loader.
     */
    private static List<PageLoader> pendingRequests = new ArrayList<>();
    private MethodChannel channel;
    private Context context;

    /**
     * Each finish helper sends the reply, then removes and destroys the loader. The ones below
     * repeat these steps and differ only in the loader type and the call they serve.
     */
    private static void finishAnalysis(MethodChannel.Result result, SearchWebView webView, JSONObject config) {
        result.success(config);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishSearchByConfig(MethodChannel.Result result, SearchWebView webView, JSONObject searchVal) {
        result.success(searchVal);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishLoadSite(MethodChannel.Result result, VideoWebView webView, JSONObject site) {
        result.success(site);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    /**
     * Both finishXsInfo and finishSpInfo serve NovelLoader.loadNovel; they differ only in which
     * method call started them.
     */
    private static void finishXsInfo(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishSpInfo(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishXsMenu(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishXsMenuAll(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishSpMenu(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishXsContent(MethodChannel.Result result, NovelLoader webView, JSONObject map) {
        result.success(map);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    /**
     * The MediaLoader helpers serve loadImages and loadVideoUrl.
     */
    private static void finishMhImage(MethodChannel.Result result, MediaLoader webView, JSONObject res) {
        result.success(res);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private static void finishVideoUrl(MethodChannel.Result result, MediaLoader webView, JSONObject res) {
        result.success(res);
        pendingRequests.remove(webView);
        webView.destroy();
    }

    private void attach(BinaryMessenger messenger, Context context) {
        channel = new MethodChannel(messenger, "fourlambs/xybrowser");
        channel.setMethodCallHandler(this);
        this.context = context;
    }

    /**
     * Pending loaders are left in the list; only the handler is unregistered.
     */
    private void detach() {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    // FlutterPlugin methods

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        attach(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        // Logs every method name to standard error.
        System.err.println("~~——> Flutter 调用原生方法：" + call.method);
        // With 21 loaders pending, the oldest is destroyed and removed, leaving 20 before the new
        // call adds one. Exceptions from destroy are ignored, so the loader is still removed.
        if (pendingRequests.size() > 20) {
            PageLoader loader = pendingRequests.get(0);
            try {
                loader.destroy();
            } catch (Exception ignore) {
            }
            pendingRequests.remove(loader);
        }
        String url, val;
        switch (call.method) {
            case "path":
                // Builds <external storage>/Download/<package name>. mkdir creates only the last
                // directory, and the path is returned whether or not it was created.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + "Download" + File.separator +
                        context.getPackageName();
                File newPath = new File(path);
                if (!newPath.exists()) {
                    newPath.mkdir();
                }
                result.success(path);
                break;
            case "loadSite":
                // Every load case casts the argument to a String URL. It then creates its own
                // loader and adds it to the list before starting, so the cap counts it, and the
                // lambda captures that loader and this call's Result.
                url = (String) call.arguments;
                VideoWebView siteWV = new VideoWebView(context);
                pendingRequests.add(siteWV);
                siteWV.load(url, (value) -> finishLoadSite(result, siteWV, value));
                break;
            case "analysisConfigByDomain":
                // A null argument replies with null and creates no loader.
                if (call.arguments == null) {
                    result.success(null);
                    break;
                }
                SearchWebView analysisWV = new SearchWebView(context);
                pendingRequests.add(analysisWV);
                analysisWV.discover(call.arguments.toString(), (value) -> finishAnalysis(result, analysisWV, value));
                break;
            case "searchByConfig":
                // Expects map arguments: "config" as a map, which is wrapped in a JSONObject, and
                // "val" as a string.
                Map<String, Object> config = call.argument("config");
                val = call.argument("val");
                SearchWebView searchWV = new SearchWebView(context);
                pendingRequests.add(searchWV);
                // startSearch gets null as its first argument.
                searchWV.startSearch(null, new JSONObject(config), val, (searchVal) -> finishSearchByConfig(result, searchWV, searchVal));
                break;
            case "loadXSMenu":
                url = (String) call.arguments;
                NovelLoader xsMenu = new NovelLoader(context);
                pendingRequests.add(xsMenu);
                xsMenu.loadCatalog(url, (res) -> finishXsMenu(result, xsMenu, res));
                break;
            case "loadXSMenuAll":
                url = (String) call.arguments;
                NovelLoader xsMenuAll = new NovelLoader(context);
                pendingRequests.add(xsMenuAll);
                xsMenuAll.loadChapters(url, (res) -> finishXsMenuAll(result, xsMenuAll, res));
                break;
            case "loadSPMenu":
                url = (String) call.arguments;
                NovelLoader spMenu = new NovelLoader(context);
                pendingRequests.add(spMenu);
                spMenu.loadSpecialCatalog(url, (res) -> finishSpMenu(result, spMenu, res));
                break;
            case "loadXSInfoByURL":
                url = (String) call.arguments;
                NovelLoader xsInfo = new NovelLoader(context);
                pendingRequests.add(xsInfo);
                xsInfo.loadNovel(url, (res) -> finishXsInfo(result, xsInfo, res));
                break;
            case "loadSPInfoByURL":
                url = (String) call.arguments;
                NovelLoader spInfo = new NovelLoader(context);
                pendingRequests.add(spInfo);
                // Uses the same loadNovel as loadXSInfoByURL, but replies through finishSpInfo.
                spInfo.loadNovel(url, (res) -> finishSpInfo(result, spInfo, res));
                break;
            case "loadXSContent":
                url = (String) call.arguments;
                NovelLoader xsContent = new NovelLoader(context);
                pendingRequests.add(xsContent);
                xsContent.loadContent(url, (res) -> finishXsContent(result, xsContent, res));
                break;
            case "loadMHImage":
                url = (String) call.arguments;
                MediaLoader mhImage = new MediaLoader(context);
                pendingRequests.add(mhImage);
                mhImage.loadImages(url, (res) -> finishMhImage(result, mhImage, res));
                break;
            case "loadVideoUrl":
                url = (String) call.arguments;
                MediaLoader videoUrl = new MediaLoader(context);
                pendingRequests.add(videoUrl);
                videoUrl.loadVideo(url, (res) -> finishVideoUrl(result, videoUrl, res));
                break;
            default:
                // Unknown methods are answered at once and start no loader.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        detach();
    }
}
