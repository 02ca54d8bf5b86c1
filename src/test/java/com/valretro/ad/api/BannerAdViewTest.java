package com.valretro.ad.api;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.renbevo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge.PlatformBridge;
import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    @Test
    public void bannersStayHiddenWhileNoAdLoadsAndActionsRunAtOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = activity.findViewById(R.id.banner);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getChildAt(0).getLayoutParams().width);

        // Without a banner id there is nothing to load.
        PlatformBridge.setBannerId(null);
        BannerAdView none = new BannerAdView(activity, Robolectric.buildAttributeSet().build());
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(0, none.getChildCount());

        // No interstitial is ever held by the ads stand-in.
        boolean[] ran = {false};
        PlatformBridge.runWithDialog(activity, () -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
