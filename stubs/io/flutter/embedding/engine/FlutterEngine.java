// Stand-in for Flutter's Android embedding: no registry serves it. It runs no Dart code: the
// DartExecutor is where whoever plays the Dart side meets the channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LocalizationChannel localizationChannel = new LocalizationChannel(dartExecutor);
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LocalizationChannel getLocalizationChannel() {
        return localizationChannel;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
