/*
 * A layout that, outside the layout editor, reads an optional adCount attribute and hands itself
 * and that count to the platform host's showBanner call.
 */
package com.valretro.ad.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.bridge.PlatformBridge;

import app.res2.R;

public class BannerAdView extends LinearLayout {
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips the bridge call and the attribute parsing, so it shows
        // an empty layout.
        if (!isInEditMode()) {
            setScrollBarSize(0);
            // 解析属性
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerAdView);
            int N = a.getIndexCount();
            // Defaults to 1 when adCount is absent; getInt also falls back to 1.
            int count = 1;
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.BannerAdView_adCount) {
                    count = a.getInt(attr, 1);
                }
            }
            a.recycle();

            PlatformBridge.getHost().showBanner(context, this, count);
        }
    }
}
