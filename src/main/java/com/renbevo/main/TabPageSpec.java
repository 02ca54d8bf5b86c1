/*
 * Each page on the main screen is one of these. The pager's adapter calls createFragment with the
 * page's index, so the fragment a page gets depends on its position, not its title.
 */
package com.renbevo.main;

import androidx.fragment.app.Fragment;

import com.valretro.juicer.view.JViewPager;

import fragments.HomeFragment;
import fragments.LibraryFragment;
import fragments.SubscriptionsFragment;

import np.dcc.protect.EntryPoint;

/**
 * Page entry of the main pager: index 0 is home, 1 subscriptions, 2 the library.
 */
class TabPageSpec extends JViewPager.PageSpec
{
    /**
     * Stored, but createFragment does not read it.
     */
    final MainActivity activity;

    static {
        EntryPoint.stub(20);
    }

    @Override
    public Fragment createFragment(int index, String title) {
        switch (index) {
            case 0:
                return HomeFragment.newInstance();
            case 1:
                return SubscriptionsFragment.newInstance();
            // Any index other than 0 or 1, including 3 or higher, gets a library fragment.
            default:
                return LibraryFragment.newInstance();
        }
    }

    TabPageSpec(MainActivity activity, String title) {
        super(title);
        this.activity = activity;
    }
}
