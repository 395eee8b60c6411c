/*
 * Flutter plugin whose "getImg" call starts an image page load and whose static pushImages sends a
 * list of strings to Dart as "pushImgs" calls. Attaching creates the channel, makes the first
 * ImagePageLoader and registers this object as the handler.
 */
package app.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import app.crawler.ImagePageLoader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PushImgPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * channel and imageLoader are static, so they belong to the most recently attached instance.
     * pushImages needs an attached channel, because channel is null before attach and after
     * detach.
     */
    public static MethodChannel channel;
    static ImagePageLoader imageLoader;
    private Context context;
    public static void pushImages(List<String> images) {
        channel.invokeMethod("pushImgs", images);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "fourlambs/pushImg");
        this.context = flutterPluginBinding.getApplicationContext();
        imageLoader = new ImagePageLoader(this.context);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getImg".equals(call.method)) {
            // Each getImg destroys the current loader and builds a fresh one, so only one page
            // load at a time belongs to this plugin.
            if (imageLoader != null) {
                imageLoader.destroy();
                imageLoader = new ImagePageLoader(this.context);
            }
            // The argument's string form is the page input, and "OK" is sent as soon as loading
            // starts, not when it ends.
            imageLoader.loadPage(call.arguments.toString(), null);
            result.success("OK");
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        // imageLoader is not cleared here, so it survives until the next attach replaces it.
        channel = null;
    }
}
