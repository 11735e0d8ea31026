/*
 * Button whose playShrink runs a one-shot 100 ms shrink to 70% about its centre and reports
 * progress to the caller's listener.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class AnimatedHideShowButton extends Button {

    public AnimatedHideShowButton(Context context) {
        super(context);
    }

    public AnimatedHideShowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedHideShowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A fresh animation is made on each call, without fill-after, so the view shows full size
     * again once it ends; follow-up work belongs in onAnimationEnd.
     */
    public void playShrink(Animation.AnimationListener listener) {
        Animation a = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, getWidth() / 2, getHeight() / 2);
        a.setDuration(100);
        a.setAnimationListener(listener);
        startAnimation(a);
    }
}
