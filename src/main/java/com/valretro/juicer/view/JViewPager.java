/*
 * A ViewPager that creates its own JPageAdapter from the hosting activity's fragment manager and
 * takes pages as PageSpec entries through addPage. With scrolling disabled, both touch handlers
 * return false, and exceptions thrown by the base touch handling count as unhandled.
 * setCurrentItem(int) uses the smoothScroll flag, which starts as true.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class JViewPager extends ViewPager
{
    private JPageAdapter adapter;
    private boolean disableScroll;
    private boolean smoothScroll = true;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outside a FragmentActivity, or in the layout editor, no adapter is made, so initAdapter
        // must be called before addPage.
        if(isInEditMode() == false && context instanceof FragmentActivity){
            initAdapter(((FragmentActivity)context).getSupportFragmentManager());
        }
    }

    public void addPage(PageSpec page, boolean update) {
        adapter.getPages().add(page);
        // false defers the refresh; the main screen passes true only for its last page, so three
        // pages cost one notifyDataSetChanged.
        if(update) {
            adapter.notifyDataSetChanged();
        }
    }

    public void initAdapter(FragmentManager fm) {
        adapter = new JPageAdapter(this, fm);
        setAdapter(adapter);
    }

    @Override
    public JPageAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(disableScroll){
            // Returning false leaves touches to the pages' own views instead of the pager.
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(disableScroll){
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, smoothScroll);
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public static abstract class PageSpec {
        protected String title;
        /**
         * Filled by the adapter only when the offscreen limit equals the page count; being weak,
         * it lets the fragment be collected.
         */
        public WeakReference<Fragment> cachedFragment;

        public PageSpec(String title){
            this.title = title;
        }

        // creates the fragment for the page at the given index
        abstract public Fragment createFragment(int index, String title);
    }
}
