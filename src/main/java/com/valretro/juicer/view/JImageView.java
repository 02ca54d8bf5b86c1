package com.valretro.juicer.view;

import app.view.binding.Bindable;
import app.view.binding.BindConfig;
import app.view.binding.JsonPaths;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.res2.R;

import app.dialogs.UrlNameUtil;

/**
 * Image view that shows a bound value. A string is loaded with Glide as a URL, a Bitmap or
 * Drawable is set directly, any other non-null value is used as a resource id, and null clears the
 * image. Layout attributes can turn off Glide's disk cache and name a placeholder to show while a
 * load runs.
 */
public class JImageView extends ImageView implements Bindable {

    private BindConfig config;
    /**
     * True unless the layout's diskCache attribute sets it otherwise.
     */
    private boolean diskCacheEnabled = true;
    /**
     * 0 means no placeholder.
     */
    private int placeholderRes;

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            this.config = BindConfig.fromAttributes(attrs);

            // Only attributes actually set in the layout appear in this loop, so unset ones keep
            // the field defaults.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JImageView);
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.JImageView_diskCache) {
                    this.diskCacheEnabled = a.getBoolean(attr, false);
                } else if (attr == R.styleable.JImageView_imagePlaceholder) {
                    placeholderRes = a.getResourceId(attr, 0);
                }
            }
            a.recycle();
        }
    }

    @Override
    public BindConfig getConfig() {
        return config;
    }

    @Override
    public void bind(JSONObject data) {
        Object value = JsonPaths.getValue(data, config.bind, null);
        // A load still pending from an earlier bind is cancelled, so it can't replace what is set
        // now; a new load replaces it by itself.
        if (!(value instanceof String)) {
            Glide.with(getContext().getApplicationContext()).clear(this);
        }
        if (value != null) {
            if (value instanceof String) {
                String imgUrl = (String)value;
                RequestManager manager = Glide.with(getContext().getApplicationContext());
                // A string starting with the content scheme is first turned into a Uri through
                // UrlNameUtil; any other string goes to Glide as given. Every URL load cross-fades
                // in over 200 ms.
                RequestBuilder<Drawable> builder = (imgUrl.startsWith(ContentResolver.SCHEME_CONTENT) ? manager.load(UrlNameUtil.toUri(imgUrl)) : manager.load(imgUrl)).transition(DrawableTransitionOptions.withCrossFade(200));
                if (!diskCacheEnabled) {
                    // NONE keeps this request out of Glide's disk cache.
                    builder = builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                if (placeholderRes != 0) {
                    builder.placeholder(placeholderRes);
                }
                builder.into(this);
            } else if (value instanceof Bitmap) {
                setImageBitmap((Bitmap)value);
            } else if (value instanceof Drawable) {
                setImageDrawable((Drawable)value);
            } else {
                // Any other non-null value is cast to an Integer resource id.
                setImageResource((Integer)value);
            }
        } else {
            // A missing value shows no image.
            setImageDrawable(null);
        }
    }
}
