/*
 * Material button that joins data binding with a config read from its layout attributes; its bind
 * sets nothing on the button.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;

public class JMaterialButton extends MaterialButton implements Bindable {

    private BindConfig config;

    public JMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, where config stays null.
        if (!isInEditMode()) {
            this.config = BindConfig.fromAttributes(attrs);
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
