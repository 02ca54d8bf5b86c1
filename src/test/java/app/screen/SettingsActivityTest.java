/*
 * Tests the settings screen of the free app: the pro item, the refused night mode, the cache
 * clearing, the offer-code dialog, and the actions that start the video, about and store screens.
 * Each test opens the screen through ProxyScreens and first asserts that the app is not pro, since
 * several expected results depend on that. In one test, ShadowCacheWebView replaces WebView's
 * clearCache so the flag it was called with can be checked.
 */
package app.screen;

import static app.screen.ProxyScreens.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.renbevo.activity.YtVideoActivity;
import com.valretro.common.activity.NightModeType;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.main.AppPrefs;
import app.main.TubeApplication;
import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Notes the cache clear of the temporary WebView the screen makes. */
    @Implements(WebView.class)
    public static class ShadowCacheWebView extends ShadowWebView {
        /**
         * Static so the test can read it after the screen's WebView is gone. Null means clearCache
         * was never called, so the test resets it before clicking.
         */
        static Boolean clearedWithFiles;

        @Implementation
        protected void clearCache(boolean includeDiskFiles) {
            clearedWithFiles = includeDiskFiles;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private ProxyActivity open() {
        ProxyActivity activity = ProxyScreens.open(SettingsActivity::launch);
        assertFalse(TubeApplication.get(activity).isPro());
        return activity;
    }

    @Test
    public void freeAppShowsProItemAndRefusesNightMode() {
        ProxyActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_item).getVisibility());

        click(activity, "nightMode");
        // No dialog opens, and the stored night mode and its label stay Auto.
        assertEquals("only pro version available", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(NightModeType.Auto, AppPrefs.getNightMode());
        assertEquals("Auto", ((TextView) activity.findViewById(R.id.night_mode_text)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowCacheWebView.class)
    public void clearCacheClearsTheWebCache() {
        ShadowCacheWebView.clearedWithFiles = null;
        click(open(), "clearCahce");
        assertEquals(Boolean.TRUE, ShadowCacheWebView.clearedWithFiles);
        assertEquals("clear success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offerCodeIgnoresEmptyAndCancelAndRefusesAWrongCode() {
        ProxyActivity activity = open();
        click(activity, "offerCode");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty input keeps the dialog open and shows no toast.
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.input_text)).setText("nope");
        dialog.findViewById(R.id.confirm_button).performClick();
        // A wrong code closes the dialog and shows an error toast.
        assertFalse(dialog.isShowing());
        assertEquals("error offer code", ShadowToast.getTextOfLatestToast());

        click(activity, "offerCode");
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.input_text)).setText("other");
        // Cancel closes the dialog without checking the text. The count of 1 is the earlier error
        // toast, and no offer code is stored.
        again.findViewById(R.id.cancel_button).performClick();
        assertFalse(again.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(KeyValueUtil.getString("OfferCode", null));
    }

    @Test
    public void openYoutubeAboutAndProStartTheirScreens() {
        ProxyActivity activity = open();
        click(activity, "openYoutube");
        // With the video id field empty, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.video_id_input)).setText("abc123");
        click(activity, "openYoutube");
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(YtVideoActivity.class.getName(), video.getComponent().getClassName());
        // The typed id is put into a watch URL that is passed in the url extra.
        assertEquals("https://m.youtube.com/watch?v=abc123", video.getStringExtra("url"));

        click(activity, "about");
        // About opens through the proxy, so the target class is carried in the proxyClass extra.
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getStringExtra("proxyClass"));

        click(activity, "pro");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store app's market scheme is tried first.
        assertEquals(Uri.parse("market://details?id=com.valretro.tube.pro"), store.getData());
    }

    @Test
    public void proWithoutAStoreAppOpensTheStorePageInTheBrowser() {
        ProxyActivity activity = open();
        // With activity checking on, a start that no activity resolves throws. Neither the market
        // link nor the browser fallback can open, so a toast is shown instead.
        shadowOf(app).checkActivities(true);
        click(activity, "pro");
        assertEquals("no browser to open the link", ShadowToast.getTextOfLatestToast());

        // Registers a browser for https views, after which the store page is opened as an https
        // link.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("https");
        ComponentName browserApp = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserApp, browser);
        click(activity, "pro");
        assertEquals("https://play.google.com/store/apps/details?id=com.valretro.tube.pro",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
