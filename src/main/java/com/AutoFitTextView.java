/*
 * Shrinks a single-line text view's font until the text fits its width. Text changes and width
 * changes both call refit, which always measures from the size the view was built with, so a wider
 * view or shorter text can grow the font back.
 */
package com;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView on one line that shrinks its text size, down to a third of the size it started
 * with, until the text fits its width.
 */
public class AutoFitTextView extends AppCompatTextView {

    private final float maxTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    private void refit(int width) {
        float available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first layout the width is 0, so nothing is fitted until onSizeChanged
        // supplies a width.
        if (available <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        // Steps down 1 px at a time. From 48 px the floor is 16, reached by the 17 to 16 step, and
        // it is kept even if the text is still too wide.
        while (size > maxTextSize / 3 && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit(w);
        }
    }
}
