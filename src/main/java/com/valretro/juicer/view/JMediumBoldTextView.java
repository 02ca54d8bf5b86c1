package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.res.BannerStyleable;

public class JMediumBoldTextView extends JTextView {

    private float strokeWidth = 1.8f;

    public JMediumBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, BannerStyleable.boldTextViewAttrs);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == BannerStyleable.boldTextViewStrokeWidth) {
                this.strokeWidth = a.getFloat(attr, 1.8f);
            }
        }
        a.recycle();
        // Plain typeface; the bold look comes from stroking glyphs in onDraw.
        setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }
}
