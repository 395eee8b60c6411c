/*
 * Callbacks SniffWebClient raises: stream found, page finished, captured bodies updated.
 */
package app.crawler;

import java.util.Map;

public interface PageListener {

    public void onVideoFound(String url);

    public void onPageFinished();

    public void onResourcesCounted(Map<String, String> bodies);
}
