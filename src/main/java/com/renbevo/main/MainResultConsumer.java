package com.renbevo.main;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import ui.HostActivity;

import np.dcc.protect.EntryPoint;

/**
 * Consumer whose accept runs natively using the stored JSON and host activity.
 */
public final class MainResultConsumer implements Consumer
{
    public final JSONObject json;
    public final HostActivity callback;

    public MainResultConsumer(JSONObject json, HostActivity callback) {
        this.json = json;
        this.callback = callback;
    }

    /**
     * Raw Consumer, so accept receives an untyped Object.
     */
    @Override
    public final native void accept(Object obj);


    static {
        EntryPoint.stub(16);
    }
}
