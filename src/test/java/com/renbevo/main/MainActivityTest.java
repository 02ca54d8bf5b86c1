/*
 * Exercises the main screen under Robolectric. It covers the tab and home buttons, search, pro and
 * the more menu entries, the consent and notice dialogs, back through page history, the downloads
 * action, the notice callback, and sign-out. Small helpers share the flow. start sets up the
 * activity and drains the main looper. page finds a tab's fragment by the tag the pager gives it.
 * choose clicks a popup menu entry by its title. next and nextScreen read the next started intent.
 * answer clicks a dialog button and drains the looper.
 */
package com.renbevo.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JViewPager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.main.AppPrefs;
import app.res2.R;
import app.screen.DownloadTaskActivity;
import app.screen.SearchActivity;
import app.screen.SettingsActivity;
import app.screen.SignInActivity;
import app.screen.WebViewActivity;
import app.webview.WebFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Setup alone can leave posted work pending; idling the main looper afterwards lets dialogs
     * and fragment work run before the test looks.
     */
    private static MainActivity start(ActivityController<MainActivity> controller) {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * The tag has the android:switcher:<pager id>:<position> form a support pager adapter gives
     * its fragments; when no fragment has that tag the lookup returns null and the cast passes it
     * on.
     */
    private static WebFragment page(MainActivity activity, int index) {
        return (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + index);
    }

    /**
     * Reads the latest popup window on the application, which must hold a ListView of MenuItem
     * entries, and clicks the first entry whose title equals title exactly.
     */
    private static void choose(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // The click goes through the list's item click listener, and the looper is drained
                // so the chosen action's posted work runs before returning.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry matched, so a missing or renamed menu item fails here, naming
        // its title.
        fail("no menu entry " + title);
    }

    /**
     * Each call removes the intent it returns from the shadow's queue and returns null once
     * nothing more was started.
     */
    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Screens reached through the proxy name their target class in the proxyClass extra, so that
     * string is compared rather than the intent's component.
     */
    private static String nextScreen(MainActivity activity) {
        return next(activity).getStringExtra("proxyClass");
    }

    /**
     * yes picks confirm_button and otherwise cancel_button; the looper is then drained so the
     * click's effects have landed.
     */
    private static void answer(Dialog dialog, boolean yes) {
        dialog.findViewById(yes ? R.id.confirm_button : R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomButtonsReachEveryScreen() {
        MainActivity activity = start();
        JViewPager pager = activity.findViewById(R.id.pager);
        TextView tab = activity.findViewById(R.id.tab);
        View home = activity.findViewById(R.id.home);

        // The tab label opens a popup menu; choosing Library moves the pager to index 2 and
        // relabels the tab.
        tab.performClick();
        choose("Library");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Library", tab.getText().toString());
        // The looper is drained after the click before the pager is read, so the switch back to
        // index 0 is seen.
        home.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Home", tab.getText().toString());
        // On the home page already, home loads its start again.
        page(activity, 0).webView.loadUrl("https://m.youtube.com/watch?v=a");
        home.performClick();
        assertEquals("https://m.youtube.com", shadowOf(page(activity, 0).webView).getLastLoadedUrl());

        activity.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), nextScreen(activity));
        // pro opens the store listing through a market URI, so the data string is checked rather
        // than a screen name.
        activity.findViewById(R.id.pro).performClick();
        assertEquals("market://details?id=com.valretro.tube.pro", next(activity).getDataString());

        View more = activity.findViewById(R.id.more);
        more.performClick();
        // Select site opens the plain page screen with its own address in the url extra.
        choose("Select site");
        Intent site = next(activity);
        assertEquals(WebViewActivity.class.getName(), site.getStringExtra("proxyClass"));
        assertEquals("https://m.youtube.com/select_site", site.getStringExtra("url"));
        // Each pair is a menu title and the screen class its proxy intent must name; the more
        // button is clicked again each round so that choose reads a fresh popup.
        String[][] entries = {{"Sign in", SignInActivity.class.getName()},
                {"Downloads", DownloadTaskActivity.class.getName()}, {"Settings", SettingsActivity.class.getName()}};
        for (String[] entry : entries) {
            more.performClick();
            choose(entry[0]);
            assertEquals(entry[1], nextScreen(activity));
        }
    }

    @Test
    public void consentIsAskedOnceAndKept() {
        start();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The consent dialog, then the config's notice above it, both sized from the laid-out window.
        assertEquals(2, shown.size());
        for (Dialog dialog : shown) {
            assertTrue(dialog.getWindow().getAttributes().width > 0);
        }
        // Declining the first dialog, the consent one, stores the string false under AdConsent
        // rather than leaving the key unset.
        answer(shown.get(0), false);
        assertEquals("false", KeyValueUtil.getString("AdConsent", null));

        // Clearing the dialog shadow's record isolates the second start, while the stored answer
        // is kept between the two starts.
        ShadowDialog.reset();
        start();
        // Only one dialog shows now, the notice, since the consent answer is already stored;
        // reading it back checks it was not rewritten.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("false", KeyValueUtil.getString("AdConsent", null));
    }

    @Test
    public void backGoesThroughPageHistoryBeforeLeaving() {
        MainActivity activity = start();
        WebFragment home = page(activity, 0);
        // Two entries are pushed so that back has somewhere to go: the first back returns to the
        // start address and keeps the screen, and the second finds no history and finishes.
        shadowOf(home.webView).pushEntryToHistory("https://m.youtube.com");
        shadowOf(home.webView).pushEntryToHistory("https://m.youtube.com/watch?v=a");

        activity.onBackPressed();
        assertEquals("https://m.youtube.com", home.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsNotificationAndLaunchBringScreensUp() {
        // Starting with the DownloadContent action opens the downloads screen at once, and
        // newIntent with the same action does it again for a running screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("DownloadContent"));
        MainActivity activity = start(controller);
        assertEquals(DownloadTaskActivity.class.getName(), nextScreen(activity));
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("DownloadContent"));
        assertEquals(DownloadTaskActivity.class.getName(), nextScreen(activity));

        // launch starts MainActivity with exactly clear-top and single-top, so an existing
        // instance receives the intent rather than a new one being stacked.
        MainActivity.launch(activity);
        Intent launch = next(activity);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
    }

    @Test
    public void noticeOpensStoreOrBrowserOnlyWhenConfirmed() {
        MainActivity activity = start();
        // Right after start the latest dialog is the notice; confirming it opens the store
        // listing.
        answer(ShadowDialog.getLatestDialog(), true);
        assertEquals("market://details?id=com.valretro.tube.pro", next(activity).getDataString());

        JSONObject notice = new JSONObject();
        notice.put("message", "Read the news?");
        notice.put("url", "https://127.0.0.1/news");
        // A fresh UrlOpenCallback, given the activity for both arguments, handles each response
        // and opens its own dialog with the notice's message.
        new UrlOpenCallback(activity, activity).onResponse(notice, 0);
        answer(ShadowDialog.getLatestDialog(), false);
        // Declining starts nothing; confirming below starts an ACTION_VIEW intent on the notice's
        // url.
        assertNull(next(activity));
        new UrlOpenCallback(activity, activity).onResponse(notice, 0);
        answer(ShadowDialog.getLatestDialog(), true);
        Intent browser = next(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1/news", browser.getDataString());
    }

    @Test
    public void signOutClearsBrowserDataAndReloadsPages() throws Exception {
        MainActivity activity = start();
        // The flag, a cookie, a cache file under the web view's data folder and a non-start
        // address on the second page are set up so that each can be checked after sign-out.
        AppPrefs.setSignedIn(true);
        CookieManager.getInstance().setCookie("https://m.youtube.com", "SID=1");
        File cache = new File(activity.getDir("webview", 0), "Default/Service Worker/CacheStorage/a");
        assertTrue(cache.getParentFile().mkdirs() && cache.createNewFile());
        page(activity, 1).webView.loadUrl("https://m.youtube.com/watch?v=a");

        // Signed in, the more menu offers sign-out, after a confirm.
        for (boolean yes : new boolean[]{false, true}) {
            // The loop runs twice: declining leaves the user signed in, and confirming signs out;
            // isSignedIn is asserted before each answer.
            activity.findViewById(R.id.more).performClick();
            choose("Sign out");
            assertTrue(AppPrefs.isSignedIn());
            answer(ShadowDialog.getLatestDialog(), yes);
        }

        assertFalse(AppPrefs.isSignedIn());
        assertEquals("signout success", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://m.youtube.com"));
        // The cache file's folder is gone as well as the file, so sign-out removes the directory,
        // not just its contents.
        assertFalse(cache.getParentFile().exists());
        // Page 1, moved to a watch address above, is reloaded at its own start address.
        assertEquals("https://m.youtube.com/feed/subscriptions", shadowOf(page(activity, 1).webView).getLastLoadedUrl());
    }
}
