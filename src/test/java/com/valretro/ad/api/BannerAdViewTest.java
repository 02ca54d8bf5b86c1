/*
 * Checks the banner view and the interstitial gate through the platform bridge. The banner built
 * by MainActivity holds an ad view but stays hidden while no ad loads. A BannerAdView made with no
 * banner id gets no child. runAfterInterstitial runs its action at once when no interstitial is
 * held. When one is held, which the test arranges through reflection on InterstitialAdManager, the
 * ad is shown and the action waits until BannerAdManager.runPendingCallback.
 */
package com.valretro.ad.api;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.renbevo.main.MainActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import app.bridge.PlatformBridge;
import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    @Test
    public void bannersStayHiddenWhileNoAdLoadsAndActionsRunAtOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = activity.findViewById(R.id.banner);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The ad view takes its own width rather than filling the banner.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getChildAt(0).getLayoutParams().width);

        // Without a banner id there is nothing to load.
        PlatformBridge.setBannerId(null);
        BannerAdView none = new BannerAdView(activity, Robolectric.buildAttributeSet().build());
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(0, none.getChildCount());

        // No interstitial is ever held by the ads stand-in.
        boolean[] ran = {false};
        PlatformBridge.runAfterInterstitial(activity, () -> ran[0] = true);
        assertTrue(ran[0]);

        // A held interstitial is shown, and the action waits until it closes.
        Method hold = InterstitialAdManager.class.getDeclaredMethod("setInterstitialAd", InterstitialAd.class);
        hold.setAccessible(true);
        // The anonymous ad overrides only the callback setter and show; show clears the flag, so a
        // true right after the call would mean the action ran before the ad.
        hold.invoke(null, new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback c) {}
            @Override public void show(Activity a) { ran[0] = false; }
        });
        PlatformBridge.runAfterInterstitial(activity, () -> ran[0] = true);
        assertFalse(ran[0]);
        // Running the pending callback, as happens when the ad closes, finally runs the deferred
        // action and sets the flag.
        BannerAdManager.runPendingCallback();
        assertTrue(ran[0]);
    }
}
