package com.renbevo.main;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import app.net.ResponseCallback;
import ui.HostActivity;
import app.dialogs.FileOpener;

import np.dcc.protect.EntryPoint;

class UrlOpenCallback extends ResponseCallback
{
    final MainActivity activity;

    final HostActivity baseActivity;

    static {
        EntryPoint.stub(22);
    }

    /**
     * A Play Store details link opens the store app by its "id" query value; any other link opens
     * in the browser. Nothing happens unless confirmed.
     */
    private static void openUrl(JSONObject obj, HostActivity host, Boolean confirmed) {
        if (confirmed) {
            String url = obj.getString("url");
            // "url" must be present, or startsWith throws on null.
            if (url.startsWith("https://play.google.com/store/apps/details")) {
                FileOpener.openAppStore(host, Uri.parse(url).getQueryParameter("id"));
            } else {
                FileOpener.openInBrowser(host, url);
            }
        }
    }

    @Override
    public native void b(JSONObject obj, int code);


    /**
     * Public entry so code outside this class can reuse the open-link step.
     */
    public static void handleResult(JSONObject obj, HostActivity host, Boolean confirmed) {
        openUrl(obj, host, confirmed);
    }


    UrlOpenCallback(MainActivity activity, HostActivity baseActivity) {
        super();
        this.activity = activity;
        this.baseActivity = baseActivity;
    }
}
