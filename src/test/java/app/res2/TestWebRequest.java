/*
 * A fixed WebResourceRequest for tests. The URL and the gesture and redirect flags come from the
 * constructor, while main frame, method and headers are constant (true, GET, an empty map).
 */
package app.res2;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A main-frame GET request, as the WebView hands it to the clients CommonWebView installs. */
public final class TestWebRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean gesture;
    private final boolean redirect;

    public TestWebRequest(String url, boolean gesture, boolean redirect) {
        // Parsed once here, so getUrl returns the same Uri on each call.
        this.url = Uri.parse(url);
        this.gesture = gesture;
        this.redirect = redirect;
    }

    /** A link the user tapped. */
    public static TestWebRequest tap(String url) {
        // Gesture true and redirect false, so the request reads as a user's tap rather than a
        // server redirect.
        return new TestWebRequest(url, true, false);
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return true;
    }

    @Override
    public boolean isRedirect() {
        return redirect;
    }

    @Override
    public boolean hasGesture() {
        return gesture;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // The empty map from Collections is immutable, so a put on it throws
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }
}
