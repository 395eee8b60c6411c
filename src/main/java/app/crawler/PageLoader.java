package app.crawler;

/**
 * A loader that XyBrowserPlugin keeps while its result is pending; destroy releases its web view.
 */
public interface PageLoader {

    public void destroy();
}
