/*
 * Starts the Flutter host: once the engine is configured it registers four plugins, builds a
 * LocaleStrings on the engine's localization channel, and sends it the current configuration.
 * Every later configuration change is passed on the same way, so Dart keeps seeing the system
 * locales. onConfigurationChanged uses the field that configureFlutterEngine sets, so it relies on
 * that call having run first.
 */
package app;

import android.content.res.Configuration;

import androidx.annotation.NonNull;

import app.locale.LocaleStrings;
import app.plugin.MenuPlugin;
import app.plugin.PushImgPlugin;
import app.plugin.TtsPlugin;
import app.plugin.XyBrowserPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start: registers the four plugins with the Flutter engine and serves it strings and
 * locales through LocaleStrings.
 */
public class MainActivity extends FlutterActivity {
    private LocaleStrings localeStrings;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new XyBrowserPlugin());
        flutterEngine.getPlugins().add(new MenuPlugin());
        flutterEngine.getPlugins().add(new PushImgPlugin());
        flutterEngine.getPlugins().add(new TtsPlugin());
        localeStrings = new LocaleStrings(this, flutterEngine.getLocalizationChannel());
        localeStrings.updateLocales(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeStrings.updateLocales(newConfig);
    }
}
