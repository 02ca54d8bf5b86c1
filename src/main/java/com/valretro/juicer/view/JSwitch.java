/*
 * Switch whose on/off state mirrors a bound boolean. Each toggle is pushed back to the binding
 * owner's setValue together with the bound path.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;
import app.view.binding.JsonPaths;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSONObject;

public class JSwitch extends SwitchCompat implements Bindable, CompoundButton.OnCheckedChangeListener {

    private BindConfig config;

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no config is read and no listener is set.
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
        // A missing value turns the switch off. When the state changes, this also fires
        // onCheckedChanged, which writes the value back.
        setChecked(JsonPaths.getBoolean(data, config.bind, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton switch_, boolean isChecked) {
        // Both an owner and a bound path are needed; without them, a toggle only changes the view.
        if (config.owner != null && config.bind != null) {
            config.owner.setValue(this, config.bind, isChecked);
        }
    }
}
