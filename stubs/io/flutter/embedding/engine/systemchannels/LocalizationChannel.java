// Stand-in for Flutter's Android embedding: no registry serves it.
package io.flutter.embedding.engine.systemchannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Channel "flutter/localization": answers Flutter's "Localization.getStringResource" ({key,
 * locale}) through the handler, and sends the system locales as "setLocale" with their tags.
 */
public class LocalizationChannel {
    private final MethodChannel channel;
    private LocalizationMessageHandler handler;

    public LocalizationChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "flutter/localization");
        channel.setMethodCallHandler((call, result) -> {
            if (handler != null && "Localization.getStringResource".equals(call.method)) {
                result.success(handler.getStringResource(call.argument("key"), call.argument("locale")));
            } else {
                result.notImplemented();
            }
        });
    }

    public void setLocalizationMessageHandler(LocalizationMessageHandler handler) {
        this.handler = handler;
    }

    public void sendLocales(List<Locale> locales) {
        List<String> tags = new ArrayList<>();
        for (Locale locale : locales) {
            tags.add(locale.toLanguageTag());
        }
        channel.invokeMethod("setLocale", tags);
    }

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String locale);
    }
}
