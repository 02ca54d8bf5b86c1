/*
 * Shapeable image view that shows a bound value much as JImageView does, loading URL strings with
 * Glide. It adds layout options for a corner radius and for turning off the cross-fade. Unlike the
 * other views here, it reads its binding and attributes in the layout editor too.
 */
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

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;

import app.res2.R;

import app.dialogs.UrlNameUtil;

public class JShapeableImageView extends ShapeableImageView implements Bindable {

    private BindConfig config;
    /**
     * On by default; the diskCache attribute can turn it off.
     */
    private boolean diskCacheEnabled = true;
    /**
     * When on, URL loads fade in over 200 ms.
     */
    private boolean crossFadeEnabled = true;
    private int placeholderRes;

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // There is no isInEditMode check, so this also runs in the layout editor.
        this.config = BindConfig.fromAttributes(attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JShapeableImageView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.JShapeableImageView_diskCache) {
                this.diskCacheEnabled = a.getBoolean(attr, true);
            } else if (attr == R.styleable.JShapeableImageView_imageCornerRadius) {
                // Radius in pixels; 0 or less keeps the current shape. All four corners get the
                // same rounded radius, built on the existing shape model so its other settings
                // stay.
                int radius = a.getDimensionPixelSize(attr, 0);
                if (radius > 0) {
                    setShapeAppearanceModel(getShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, radius).build());
                }
            } else if (attr == R.styleable.JShapeableImageView_imagePlaceholder) {
                this.placeholderRes = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.JShapeableImageView_crossFade) {
                this.crossFadeEnabled = a.getBoolean(attr, true);
            }
        }
        a.recycle();
    }

    @Override
    public BindConfig getConfig() {
        return config;
    }

    @Override
    public void bind(JSONObject data) {
        Object value = JsonPaths.getValue(data, config.bind, null);
        if (value != null) {
            // A string is loaded through Glide, and a Bitmap is set directly; any other non-null
            // value is cast to an Integer resource id.
            if (value instanceof String) {
                String imgUrl = (String)value;
                RequestManager manager = Glide.with(getContext().getApplicationContext());
                // A content-scheme string is turned into a Uri through UrlNameUtil first.
                RequestBuilder<Drawable> builder = imgUrl.startsWith(ContentResolver.SCHEME_CONTENT) ? manager.load(UrlNameUtil.toUri(imgUrl)) : manager.load(imgUrl);
                if (crossFadeEnabled) {
                    builder = builder.transition(DrawableTransitionOptions.withCrossFade(200));
                }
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
            } else {
                setImageResource((Integer)value);
            }
        } else {
            // A missing value shows no image.
            setImageDrawable(null);
        }
    }
}
