package com.renbevo.main;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import app.base.BaseActivity;

import np.dcc.protect.EntryPoint;

/**
 * The answer of the notice's confirm dialog: hands the stored JSON and host activity to
 * UrlOpenCallback.handleResult.
 */
public final class MainResultConsumer implements Consumer
{
    public final JSONObject json;
    public final BaseActivity callback;

    public MainResultConsumer(JSONObject json, BaseActivity callback) {
        this.json = json;
        this.callback = callback;
    }

    /**
     * Raw Consumer, so accept receives an untyped Object.
     */
    @Override
    public final void accept(Object obj) {
        UrlOpenCallback.handleResult(json, callback, (Boolean) obj);
    }


    static {
        EntryPoint.stub(16);
    }
}
