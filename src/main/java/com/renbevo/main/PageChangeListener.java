package com.renbevo.main;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.res2.R;

import np.dcc.protect.EntryPoint;

/**
 * Keeps the main screen's bottom bar in step with the shown page.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener
{
    final MainActivity activity;

    static {
        EntryPoint.stub(21);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The bar follows the chosen page only, not the scrolling.
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The bar follows the chosen page only, not the scrolling.
    }


    /**
     * The tab button shows the title of the page now shown.
     */
    @Override
    public void onPageSelected(int position) {
        LinearLayout content = MainActivity.getContentLayout(activity);
        ViewPager pager = content.findViewById(R.id.pager);
        TextView tab = content.findViewById(R.id.tab);
        tab.setText(pager.getAdapter().getPageTitle(position));
    }


    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }
}
