package com.renbevo.main;

import androidx.viewpager.widget.ViewPager;

import np.dcc.protect.EntryPoint;

/**
 * Page callbacks are all native and receive the owning activity through the field.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener
{
    final MainActivity activity;

    static {
        EntryPoint.stub(21);
    }

    @Override
    public native void onPageScrollStateChanged(int state);


    @Override
    public native void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);


    @Override
    public native void onPageSelected(int position);


    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }
}
