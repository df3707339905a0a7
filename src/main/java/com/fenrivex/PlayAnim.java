/*
 * Static helpers that play an animation resource on a view and can hold back a click action until
 * the animation has ended.
 */
package com.fenrivex;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ellevia.fenrivex.R;

public class PlayAnim {
    public static void playAnim(Context c, int anim, View v) {
        Animation shake = AnimationUtils.loadAnimation(c, anim);
        v.startAnimation(shake);
    }

    /**
     * Ignores clicks on the view that is c.lastScaleUpView. Any other click plays the animation
     * and runs cl only when the animation ends.
     */
    public static void bindViewWithAnimationClick(final FenrivexSelectActivity c, final View v, final int anim,
                                                  final View.OnClickListener cl) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {


                if (v2 != c.lastScaleUpView)
                    playAnim(c, anim, v2, cl);
            }
        });

    }

    public static void bindViewWithShakeAnimationClick(FenrivexSelectActivity c, View v, View.OnClickListener cl) {
        bindViewWithAnimationClick(c, v, R.anim.shake, cl);
    }

    /**
     * fillAfter keeps the view at the animation's last frame. v must be an ImageView, because the
     * start callback casts it for scaleDown. cl receives v when the animation ends, not at the
     * tap.
     */
    public static void playAnim(final FenrivexSelectActivity c, final int anim, final View v,
                                final View.OnClickListener cl) {


        Animation shake = AnimationUtils.loadAnimation(c, anim);
        shake.setFillAfter(true);
        shake.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                c.scaleDown((ImageView) v);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cl.onClick(v);
            }
        });
        v.startAnimation(shake);


    }

    /**
     * Plays the shake resource with no end callback.
     */
    public static void shakeView(Context c, View v) {


        playAnim(c, R.anim.shake, v);
    }

}
