/*
 * Checks LocaleStrings from three sides: string lookups Dart makes through flutter/localization,
 * the matching and parsing helpers called directly, and the locale list MainActivity sends on a
 * configuration change. The class runs under the fr-CA qualifier, and that is the locale
 * resolveLocale matches against.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.Harness;
import app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class LocaleStringsTest {

    /**
     * The locale is put into the request even when it is null, so the lookup receives an explicit
     * null locale.
     */
    static Object string(DartExecutor dart, String key, String locale) {
        Map<String, Object> request = new HashMap<>();
        request.put("key", key);
        request.put("locale", locale);
        return Harness.call(dart, "flutter/localization", "Localization.getStringResource", request).value;
    }

    @Test
    public void stringResourceByNameAndLocale() {
        DartExecutor dart = Harness.start();
        // zh picks the Chinese name, while en_US and a null locale both give the default English
        // one. An unknown key answers null.
        assertEquals("网页阅读器", string(dart, "app_name", "zh"));
        assertEquals("Web Reader", string(dart, "app_name", "en_US"));
        assertEquals("Web Reader", string(dart, "app_name", null));
        assertNull(string(dart, "no_such_string", "zh"));
    }

    @Test
    public void resolveLocalePrefersExactThenLanguageThenFirst() {
        // The channel wraps a DartExecutor with no engine behind it; resolveLocale is called
        // directly.
        LocaleStrings strings = new LocaleStrings(RuntimeEnvironment.getApplication(),
                new LocalizationChannel(new DartExecutor()));
        Locale fr = new Locale("fr"), frCa = new Locale("fr", "CA"), de = new Locale("de");
        // Traced with fr-CA as the device locale: fr-CA wins over fr listed before it. With no
        // exact match, fr wins over en-US listed before it. With no French at all, the first
        // entry, de, is returned. An empty or null list gives null.
        assertEquals(frCa, strings.resolveLocale(Arrays.asList(fr, frCa, Locale.US)));
        assertEquals(fr, strings.resolveLocale(Arrays.asList(Locale.US, fr)));
        assertEquals(de, strings.resolveLocale(Arrays.asList(de, Locale.UK)));
        assertNull(strings.resolveLocale(Collections.emptyList()));
        assertNull(strings.resolveLocale(null));
    }

    @Test
    public void systemLocalesAreSentInOrderWhenTheyChange() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> sent = new ArrayList<>();
        // Replaces the Dart receiver on the localization channel to capture what Android sends.
        // Setup has already sent its locales by then, so only the change is recorded.
        app.get().getFlutterEngine().getDartExecutor().setDartReceiver("flutter/localization", call -> sent.add(call.arguments));
        Configuration changed = new Configuration(app.get().getResources().getConfiguration());
        changed.setLocales(new LocaleList(Locale.CANADA_FRENCH, Locale.US));
        app.configurationChange(changed);
        // Exactly one message is sent; its argument is the language-region tags in the
        // configuration's order.
        assertEquals(Collections.singletonList(Arrays.asList("fr-CA", "en-US")), sent);
    }

    @Test
    public void parseLocaleReadsScriptAndRegion() {
        // parseLocale accepts underscores or hyphens. zh_Hant_TW gives language zh, script Hant
        // and region TW, and es-419 gives region 419.
        Locale hant = LocaleStrings.parseLocale("zh_Hant_TW");
        assertEquals("zh", hant.getLanguage());
        assertEquals("TW", hant.getCountry());
        assertEquals("Hant", hant.getScript());
        assertEquals("419", LocaleStrings.parseLocale("es-419").getCountry());
    }
}
