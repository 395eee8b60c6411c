package app.crawler;

import android.content.Context;
import android.webkit.WebSettings;

public class WebSettingsHelper {

    /**
     * The loaders inject JavaScript and the pages call the xyssjs bridge, so JavaScript is on; DOM
     * storage serves the pages' own scripts.
     */
    public static void apply(WebSettings settings, Context context) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
