package com.renbevo.main;

import androidx.fragment.app.Fragment;

import com.valretro.juicer.view.JViewPager;

import np.dcc.protect.EntryPoint;

/**
 * Page entry whose fragment creation happens in native code, with access to the owning activity.
 */
class TabPageSpec extends JViewPager.PageSpec
{
    final MainActivity activity;

    static {
        // Registers the native methods of this class before first use.
        EntryPoint.stub(20);
    }

    @Override
    public native Fragment a(int index, String title);

    TabPageSpec(MainActivity activity, String title) {
        super(title);
        this.activity = activity;
    }
}
