/*
 * Check box whose checked state comes from a bound JSON field and whose user changes are written
 * back through the binding owner.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;
import app.view.binding.JsonPaths;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSONObject;

public class JCheckBox extends CheckBox implements Bindable, CompoundButton.OnCheckedChangeListener {

    private BindConfig config;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor config stays null and no listener is attached.
        if (!isInEditMode()) {
            this.config = BindConfig.fromAttributes(attrs);
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public BindConfig getConfig() {
        return config;
    }

    @Override
    public void bind(JSONObject data) {
        // A missing field reads as unchecked. When the state changes, setChecked also fires
        // onCheckedChanged, so binding writes the same value back to the owner.
        setChecked(JsonPaths.getBoolean(data, config.bind, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton switch_, boolean isChecked) {
        // A write-back needs both an owner and a bound path; otherwise only the view changes.
        if (config.owner != null && config.bind != null) {
            config.owner.setValue(this, config.bind, isChecked);
        }
    }
}
