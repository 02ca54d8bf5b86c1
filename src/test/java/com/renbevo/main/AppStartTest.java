/*
 * Builds MainActivity with native graphics, so button text is really measured. It then reads back
 * the pager's tab titles, the address each tab's web fragment last loaded, and the bottom bar's
 * button labels. The find helper looks each fragment up by class among those the support fragment
 * manager holds, and fails the test if one is absent. The collected lists feed both the assertions
 * and the printed summary.
 */
package com.renbevo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.renbevo.component.TubeApplicationImpl;
import com.valretro.juicer.view.JViewPager;

import java.util.ArrayList;
import java.util.List;

import app.res2.R;
import app.webview.WebFragment;
import fragments.HomeFragment;
import fragments.LibraryFragment;
import fragments.SubscriptionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the host does it: MainActivity created inside TubeApplicationImpl. Also the
 * README's start command: it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainScreenShowsThreeTabsLoadingTheSitePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof TubeApplicationImpl);

        JViewPager pager = activity.findViewById(R.id.pager);
        List<String> tabs = new ArrayList<>();
        // Titles come from the pager adapter in index order, so the list also checks the order of
        // the tabs.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(List.of("Home", "Subscriptions", "Library"), tabs);

        List<String> pages = new ArrayList<>();
        // Fragments are found by class, not by pager position, so the page list follows the order
        // of this class list.
        for (Class<? extends WebFragment> type : List.of(HomeFragment.class, SubscriptionsFragment.class, LibraryFragment.class)) {
            WebFragment page = find(activity, type);
            pages.add(shadowOf(page.webView).getLastLoadedUrl());
        }
        assertEquals(List.of("https://m.youtube.com", "https://m.youtube.com/feed/subscriptions",
                "https://m.youtube.com/feed/library"), pages);

        List<String> buttons = new ArrayList<>();
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button button = (Button) bar.getChildAt(i);
            buttons.add(button.getText().toString());
            // Each label must fit on one line; under native graphics this depends on real text
            // widths.
            assertEquals(1, button.getLineCount());
        }
        // The summary also reports which tab the pager shows and whether the banner is visible,
        // without asserting either.
        System.out.println("Main screen of " + activity.getApplication().getClass().getSimpleName()
                + "\n  tabs: " + tabs + " (shown: " + tabs.get(pager.getCurrentItem()) + ")"
                + "\n  pages: " + pages + "\n  bottom bar: " + buttons
                + "\n  banner shown: " + (activity.findViewById(R.id.banner).getVisibility() == View.VISIBLE));
    }

    /**
     * Returns the first fragment that is an instance of type, so a subclass of that type would
     * match as well.
     */
    private static WebFragment find(MainActivity activity, Class<? extends WebFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (WebFragment) f;
            }
        }
        // Reached only when no held fragment matched; this fails the test with the missing class
        // name.
        throw new AssertionError("no " + type.getSimpleName());
    }
}
