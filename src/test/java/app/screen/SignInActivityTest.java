/*
 * Tests that SignInActivity loads its url extra in the web view and reacts to the requests its web
 * view client intercepts. Requests to other hosts leave the sign-in state alone. The first request
 * to the site's host marks the user signed in, shows a toast and starts the main screen.
 * TestWebRequest builds the requests handed to shouldInterceptRequest by hand.
 */
package app.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.renbevo.engine.YtWebView;
import com.renbevo.main.MainActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.main.AppPrefs;
import app.res2.R;
import app.res2.TestWebRequest;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void reachingTheSiteSignsInAndBringsTheMainScreenUp() {
        Application app = RuntimeEnvironment.getApplication();
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, ActivityProxy
                .createIntent(app, SignInActivity.class).putExtra("url", "http://127.0.0.1/signin")).setup().get();
        YtWebView webView = activity.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/signin", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The sign-in pages on the way change nothing.
        assertNull(client.shouldInterceptRequest(webView, new TestWebRequest("http://127.0.0.1/next", false, true)));
        // Running the main looper lets any work the client posted finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.isSignedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The redirect to the site after the sign-in.
        client.shouldInterceptRequest(webView, new TestWebRequest("https://m.youtube.com/", false, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.isSignedIn());
        assertEquals("signin success", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
