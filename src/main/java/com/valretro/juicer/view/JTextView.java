/*
 * Text view that shows a bound value as text; JMediumBoldTextView inherits this binding.
 */
package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;
import app.view.binding.JsonPaths;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

public class JTextView extends TextView implements Bindable {

    private BindConfig config;

    public JTextView(Context context, AttributeSet attrs) {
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
        Object value = JsonPaths.getValue(data, config.bind, null);
        // Any value type is shown through String.valueOf, so the number 3.5 shows "3.5". A missing
        // value clears the text instead of keeping the old text.
        if (value != null) {
            setText(String.valueOf(value));
        } else {
            setText("");
        }
    }
}
