/*
 * Drives the web view client that the search, plain page and shorts screens install, and checks
 * how it routes taps on links. The search and page screens are built as ProxyActivity from an
 * ActivityProxy.createIntent intent. The shorts screen is built directly from the intent the
 * search screen started. finishPage takes the client from the shadow web view, reports the page
 * finished and advances the main looper so the loading view can hide. Each getNextStartedActivity
 * call removes one intent from the shadow's queue, so the checks read started screens in order.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbevo.activity.YtShortsActivity;
import com.renbevo.activity.YtVideoActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res2.R;
import app.res2.TestWebRequest;
import app.screen.SearchActivity;
import app.screen.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class AdBlockWebViewClientTest {

    /** Finishes the shown page and checks that its loading view goes away. */
    private static WebViewClient finishPage(Activity activity, long delayMs) {
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, webView.getUrl());
        // Advancing the main looper by delayMs runs work posted within that span; the shorts
        // screen is given 200 ms before its loading view is checked, the others none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        return client;
    }

    @Test
    public void listPagesOpenVideosInTheirScreensAndVideoScreensStay() {
        Application app = RuntimeEnvironment.getApplication();
        ProxyActivity search = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(app, SearchActivity.class)).setup().get();
        WebView webView = search.findViewById(R.id.web_view);
        // The search screen opens the site's results page on start.
        assertEquals("https://m.youtube.com/results", shadowOf(webView).getLastLoadedUrl());
        // The returned client is the one the rest of this half taps through, on the web view found
        // above.
        WebViewClient client = finishPage(search, 0);

        // A tap on a watch address returns true: the client handles it by starting the video
        // screen with the address in the url extra, not by loading it in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("https://m.youtube.com/watch?v=a")));
        Intent video = shadowOf(search).getNextStartedActivity();
        assertEquals(YtVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://m.youtube.com/watch?v=a", video.getStringExtra("url"));
        assertTrue(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("https://m.youtube.com/shorts/b")));
        Intent shorts = shadowOf(search).getNextStartedActivity();
        assertEquals(YtShortsActivity.class.getName(), shorts.getComponent().getClassName());
        // Other pages, and redirects (no tap), load in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("http://127.0.0.1/watch")));
        // This request is built with the constructor rather than tap(), so it carries no tap, and
        // even a watch address loads in place.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                new TestWebRequest("https://m.youtube.com/watch?v=c", false, true)));
        // Both false answers started nothing, so the queue of started intents is now empty.
        assertNull(shadowOf(search).getNextStartedActivity());
        // Back goes back in the results' history before it leaves.
        shadowOf(webView).setCanGoBack(true);
        // With history available, back calls goBack once on the web view and leaves the activity
        // running.
        search.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(search.isFinishing());

        // A plain page screen loads the address from its url extra exactly as given.
        ProxyActivity page = Robolectric.buildActivity(ProxyActivity.class, ActivityProxy.createIntent(app,
                WebViewActivity.class).putExtra("url", "http://127.0.0.1/page")).setup().get();
        assertEquals("http://127.0.0.1/page", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        finishPage(page, 0);

        // The shorts intent captured from the search screen is replayed to build that screen,
        // tying the two halves of the test together.
        YtShortsActivity shortsScreen = Robolectric.buildActivity(YtShortsActivity.class, shorts).setup().get();
        webView = shortsScreen.findViewById(R.id.web_view);
        assertEquals("https://m.youtube.com/shorts/b", shadowOf(webView).getLastLoadedUrl());
        client = finishPage(shortsScreen, 200);
        // On a video screen the same kind of tap returns false, so another short loads in the
        // current view and no new screen starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("https://m.youtube.com/shorts/c")));
        assertNull(shadowOf(shortsScreen).getNextStartedActivity());
    }
}
