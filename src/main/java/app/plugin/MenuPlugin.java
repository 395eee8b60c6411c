/*
 * Flutter plugin for a method channel that starts or stops a catalog load, with a static pushMenu
 * that sends menu maps to Dart as "push" calls. Attaching creates the channel, registers this
 * object as its handler and creates the CatalogLoader. channel and catalogLoader are static, so
 * pushMenu can be called from anywhere, but only while attached.
 */
package app.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

import app.crawler.CatalogLoader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MenuPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    public static MethodChannel channel;

    private static CatalogLoader catalogLoader;
    private Context context;

    /**
     * Requires an attached channel; channel is null before attach and after detach.
     */
    public static void pushMenu(Map<String, Object> menu) {
        channel.invokeMethod("push", menu);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "fourlambs/menu");
        context = binding.getApplicationContext();
        channel.setMethodCallHandler(this);
        catalogLoader = new CatalogLoader(this.context);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getMenu".equals(call.method)) {
            // The call's argument is passed as a string, with null as the second argument.
            catalogLoader.loadCatalog(call.arguments.toString(), null);
        } else if ("stopGetMenu".equals(call.method)) {
            catalogLoader.stop();
        } else {
            result.notImplemented();
            return;
        }
        // The reply only confirms that the call was handled; it carries no menu data.
        result.success("OK");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        // Only the channel is cleared; catalogLoader keeps its instance.
        channel = null;
    }
}
