/*
 * A ProgressBar that holds a red Paint for text. When inflated from XML, it starts at max 30,
 * progress 12 and secondary progress 20.
 */
package com.fenrivex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    private Paint textPaint = new Paint();

    public TextProgressBar(Context context) {
        super(context);
        textPaint.setColor(Color.RED);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.RED);
        // 12 of 30 fills 40%; the secondary 20 reaches about 67%.
        setMax(30);
        setProgress(12);
        setSecondaryProgress(20);


    }

}
