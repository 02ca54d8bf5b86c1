package com.renbevo.main;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import app.base.BaseActivity;

import np.dcc.protect.EntryPoint;

/**
 * The answer of the notice's confirm dialog: hands the stored JSON and host activity to
 * UrlOpenCallback.handleResult.
 */
public final class MainResultConsumer implements Consumer<Boolean>
{
    public final JSONObject json;
    public final BaseActivity host;

    public MainResultConsumer(JSONObject json, BaseActivity host) {
        this.json = json;
        this.host = host;
    }

    @Override
    public final void accept(Boolean confirmed) {
        UrlOpenCallback.handleResult(json, host, confirmed);
    }


    static {
        EntryPoint.stub(16);
    }
}
