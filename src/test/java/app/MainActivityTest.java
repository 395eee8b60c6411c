/*
 * Launches the app once and calls one method on each channel it should answer: the browser
 * plugin's path, the menu, image and TTS plugins, and the engine's localization channel. A plugin
 * left out of configureFlutterEngine would fail here.
 */
package app;

import static app.Harness.XY;
import static app.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersEveryChannel() {
        DartExecutor dart = Harness.start();
        assertTrue(call(dart, XY, "path", null).value.toString().contains("Download"));
        assertEquals("OK", call(dart, "fourlambs/menu", "stopGetMenu", null).value);
        assertEquals("OK", call(dart, "fourlambs/pushImg", "getImg", "http://comic.example/1/").value);
        // The TTS plugin answers on fourlambs/something. Its xsReadStop answers OK here even
        // though the speech engine has reported nothing.
        assertEquals("OK", call(dart, "fourlambs/something", "xsReadStop", null).value);
        Map<String, Object> request = new HashMap<>();
        request.put("key", "app_name");
        assertEquals("Web Reader", call(dart, "flutter/localization", "Localization.getStringResource", request).value);
    }
}
