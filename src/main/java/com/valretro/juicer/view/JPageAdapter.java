package com.valretro.juicer.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment adapter over a mutable page list; callers edit getPages() directly and then notify.
 */
public class JPageAdapter extends FragmentPagerAdapter
{
    private List<JViewPager.PageSpec> pages = new LinkedList<>();
    private JViewPager pager;

    public JPageAdapter(JViewPager pager, FragmentManager fm) {
        super(fm);
        this.pager = pager;
    }

    public List<JViewPager.PageSpec> getPages() {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int index) {
        JViewPager.PageSpec page = pages.get(index);
        // Fragments are cached only when the offscreen limit equals the page count, that is when
        // all pages stay alive; otherwise a new fragment is created each time the base adapter
        // asks.
        if(pager.getOffscreenPageLimit() != getCount()) {
            return page.createFragment(index, page.title);
        }
        // The cache is rebuilt when empty or when the weak reference has been cleared; the
        // fragment is held strongly until returned, so a collection can't clear it first.
        Fragment fragment = page.cachedFragment == null ? null : page.cachedFragment.get();
        if(fragment == null){
            fragment = page.createFragment(index, page.title);
            page.cachedFragment = new WeakReference<>(fragment);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }
}
