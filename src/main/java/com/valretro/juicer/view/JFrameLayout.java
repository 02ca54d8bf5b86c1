/*
 * Frame layout that takes part in data binding only as a container: its config is marked recurse,
 * and its own bind sets nothing.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

public class JFrameLayout extends FrameLayout implements Bindable {

    private BindConfig config;

    public JFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, where config stays null.
        if (!isInEditMode()) {
            this.config = BindConfig.fromAttributes(attrs);
            this.config.recurse = true;
        }
    }

    @Override
    public BindConfig getConfig() {
        return config;
    }

    /**
     * The layout itself shows no bound value.
     */
    @Override
    public void bind(JSONObject data) {

    }
}
