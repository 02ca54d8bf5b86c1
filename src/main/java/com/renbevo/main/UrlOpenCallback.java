/*
 * Turns a config notice into a confirm dialog and, on a yes, opens the notice's "url". onResponse
 * shows the "message" with a MainResultConsumer, whose answer comes back through handleResult to
 * openUrl. Play Store detail links open the store by their "id" parameter; any other address opens
 * as a plain URL.
 */
package com.renbevo.main;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import app.net.ResponseCallback;
import app.base.BaseActivity;
import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;

import np.dcc.protect.EntryPoint;

class UrlOpenCallback extends ResponseCallback
{
    final MainActivity activity;

    /**
     * Used as the host that opens the link, while activity shows the dialog.
     */
    final BaseActivity baseActivity;

    static {
        EntryPoint.stub(22);
    }

    private static void openUrl(JSONObject obj, BaseActivity host, Boolean confirmed) {
        if (confirmed) {
            String url = obj.getString("url");
            if (url.startsWith("https://play.google.com/store/apps/details")) {
                FileOpener.openMarket(host, Uri.parse(url).getQueryParameter("id"));
            } else {
                FileOpener.openUrl(host, url);
            }
        }
    }

    /**
     * Shows the notice's message in a confirm dialog; the answer goes to MainResultConsumer.
     */
    @Override
    public void onResponse(JSONObject obj, int code) {
        DialogUtils.showConfirmDialog(activity, obj.getString("message"), new MainResultConsumer(obj, baseActivity));
    }


    public static void handleResult(JSONObject obj, BaseActivity host, Boolean confirmed) {
        openUrl(obj, host, confirmed);
    }


    UrlOpenCallback(MainActivity activity, BaseActivity baseActivity) {
        super();
        this.activity = activity;
        this.baseActivity = baseActivity;
    }
}
