/*
 * Linear layout that joins data binding only as a container: its config is marked recurse, and its
 * own bind shows nothing.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

public class JLinearLayout extends LinearLayout implements Bindable {

    private BindConfig config;

    public JLinearLayout(Context context, AttributeSet attrs) {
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

    @Override
    public void bind(JSONObject data) {

    }
}
