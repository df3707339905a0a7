/*
 * Draws the editor's bar from three percentages and turns touches into a percentage for the
 * listener. setThumbPosition and setPlayPercent store a value and invalidate, so onDraw repaints.
 * A touch changes nothing here, and the cursor moves only when the listener calls setPlayPercent
 * back.
 */
package com.fenrivex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The editor's bar: the whole file as a grey track, the selected window between the two thumbs,
 * and the play cursor. Positions are percentages of the file. A touch reports its percentage to
 * the listener, unless helpMode is set.
 */
public class WindowedSeekBar extends View {

    interface OnSeekListener {
        void onSeek(double percent);
    }

    /** Set by the tutorial, whose bar only shows and never takes touches. */
    public boolean helpMode;

    private double startPercent;
    /**
     * 100, so the window covers the whole track before the first setThumbPosition.
     */
    private double endPercent = 100;
    private double playPercent;
    private OnSeekListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WindowedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOnSeekListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void setThumbPosition(double start, double end) {
        startPercent = start;
        endPercent = end;
        invalidate();
    }

    public void setPlayPercent(double percent) {
        playPercent = percent;
        invalidate();
    }

    private float x(double percent) {
        // On a view 400 px wide, 25 maps to x 100.
        return (float) (getWidth() * percent / 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        paint.setColor(0xffcccccc);
        canvas.drawRect(0, h / 3, getWidth(), h * 2 / 3, paint);
        paint.setColor(0xffc2185b);
        canvas.drawRect(x(startPercent), h / 4, x(endPercent), h * 3 / 4, paint);
        // The thumbs are 8 px wide and centred on the window's edges. The 4 px cursor is drawn
        // last so it stays visible over them.
        canvas.drawRect(x(startPercent) - 4, 0, x(startPercent) + 4, h, paint);
        canvas.drawRect(x(endPercent) - 4, 0, x(endPercent) + 4, h, paint);
        paint.setColor(0xff000000);
        canvas.drawRect(x(playPercent) - 2, 0, x(playPercent) + 2, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, and a zero width would divide by zero below.
        if (helpMode || listener == null || getWidth() == 0) {
            return false;
        }
        // Every touch action reports, so a drag seeks continuously. Touches beyond the ends give 0
        // or 100.
        double percent = Math.max(0, Math.min(100, event.getX() * 100 / getWidth()));
        listener.onSeek(percent);
        return true;
    }
}
