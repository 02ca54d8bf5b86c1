/*
 * Checks the application's start work under Robolectric, where the application is a
 * TubeApplicationImpl: a download plan can be stored, the platform bridge holds the banner host
 * and both ad unit ids, and the default night mode follows the stored preference. The night mode
 * is applied in onCreate, so the test changes the preference and calls onCreate again each time.
 */
package com.renbevo.component;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatDelegate;

import com.valretro.common.activity.NightModeType;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ads.BannerAdManager;
import app.bridge.PlatformBridge;
import app.main.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class TubeApplicationImplTest {

    @Test
    public void startPreparesDatabaseDownloadsAdsAndNightMode() {
        TubeApplicationImpl app = (TubeApplicationImpl) RuntimeEnvironment.getApplication();
        // The database takes plans; addPlan reads the download callback's live setting.
        long id = Plan.addPlan(new DownloadInfo("http://127.0.0.1/", "http://127.0.0.1/a.mp4"));
        // A plan added from a bare DownloadInfo comes back typed as Type_Common.
        assertEquals(Plan.Type_Common, Plan.getPlan(id).type);

        // The bridge's host being a BannerAdManager shows that start installed that host.
        assertTrue(PlatformBridge.getHost() instanceof BannerAdManager);
        assertEquals("ca-app-pub-3940256099942544/6300978111", PlatformBridge.bannerId);
        assertEquals("ca-app-pub-3940256099942544/1033173712", PlatformBridge.interstitialId);
        // The host started the ads service and, with an interstitial id, began loading one.
        assertFalse(ShadowLog.getLogsForTag("b").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("c").isEmpty());

        // Before any preference is set, the default is to follow the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        AppPrefs.setNightMode(NightModeType.Enable);
        // onCreate runs a second time on the same application, so the new preference is applied to
        // AppCompatDelegate.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppPrefs.setNightMode(NightModeType.Disable);
        // The same holds the other way: Disable maps to MODE_NIGHT_NO.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
