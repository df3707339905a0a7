/*
 * Stand-in for the wave view library's helper (not served): start() moves the WaveView's waves
 * sideways until cancel().
 */
package com.gelitenight.waveview.sample;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

/**
 * Only the sideways wave shift is animated here, while the library sample's helper also raises the
 * water level and swings the amplitude.
 */
public class WaveHelper {

    private final ValueAnimator shift = ValueAnimator.ofFloat(0f, 1f);

    public WaveHelper(WaveView waveView) {
        this(waveView, 400, 800);
    }

    /**
     * width and height are the screen's size in dp: the wave crosses it at 200 dp a second and
     * rises and falls by 24 dp.
     */
    public WaveHelper(final WaveView waveView, int width, int height) {
        waveView.setAmplitudeRatio(24f / Math.max(height, 48));
        shift.setDuration(Math.max(1000, width * 5L));
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setInterpolator(new LinearInterpolator());
        shift.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setWaveShiftRatio((Float) animation.getAnimatedValue());
            }
        });
    }

    public void start() {
        if (!shift.isStarted()) {
            shift.start();
        }
    }

    public void cancel() {
        shift.cancel();
    }
}
