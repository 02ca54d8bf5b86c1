/*
 * Sets up the application at start: it installs the download callback and format resolver and sets
 * the ad provider. Then, in the main process only, it reads the "ad" config section and passes its
 * "admob" interstitial and banner ids to the platform bridge before initializing it.
 */
package com.renbevo.component;

import com.alibaba.fastjson.JSONObject;

import ads.BannerAdManager;
import app.main.AppConfig;
import app.main.TubeApplication;
import app.bridge.PlatformBridge;
import app.download.DownloadHelper;
import app.res2.FreeLiveStrategy;

public final class TubeApplicationImpl extends TubeApplication
{
    @Override
    public void onCreate() {
        super.onCreate();

        DownloadHelper.setCallback(new FreeLiveStrategy(null, null));
        DownloadHelper.resolver = new app.download.FormatResolver();

        PlatformBridge.setAdProvider(new BannerAdManager());
        if (isMainProcess) {
            JSONObject ini = AppConfig.getConfigObject(this, "ad");
            // Without an "ad" section, no ids are set and the bridge is not initialized.
            if (ini != null) {
                JSONObject obj = ini.getJSONObject("admob");
                PlatformBridge.setInterstitialId(obj.getString("interstitial"));
                PlatformBridge.setBannerId(obj.getString("banner"));
                PlatformBridge.initialize(this);
            }
        }
    }
}
