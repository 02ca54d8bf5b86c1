/*
 * Text view that draws text a little heavier than regular by stroking each glyph's outline as well
 * as filling it. The stroke width comes from the boldStrokeWidth attribute and is 1.8 by default.
 * Binding is inherited from JTextView.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.res2.R;

public class JMediumBoldTextView extends JTextView {

    private float strokeWidth = 1.8f;

    public JMediumBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JMediumBoldTextView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.JMediumBoldTextView_boldStrokeWidth) {
                this.strokeWidth = a.getFloat(attr, 1.8f);
            }
        }
        a.recycle();
        // Keeps the regular typeface, so the extra weight comes only from the stroke.
        setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // Set on every draw just before super renders the text, so the glyphs are both filled and
        // stroked.
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }
}
