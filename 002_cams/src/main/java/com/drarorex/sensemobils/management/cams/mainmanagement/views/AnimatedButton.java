/*
 * Button that pulses forever, scaling between 92.5% and full size about its centre once it has a
 * nonzero size. The animation is built on the first start and kept on the view, so every later
 * start reuses it.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class AnimatedButton extends Button {

    public AnimatedButton(Context context) {
        super(context);
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The pivot is in absolute pixels from integer halves: 201x80 gives 100,40. It is fixed when
     * the animation is first built, so a later size restarts the pulse with the old pivot.
     */
    private void startPulse(int w, int h) {
        if (getAnimation() == null) {
            setAnimation(new ScaleAnimation(0.925f, 1.0f, 0.925f, 1.0f, w / 2, h / 2));
            getAnimation().setInterpolator(new AccelerateDecelerateInterpolator());
            getAnimation().setRepeatCount(Animation.INFINITE);
            getAnimation().setRepeatMode(Animation.REVERSE);
            getAnimation().setDuration(700);
        }
        startAnimation(getAnimation());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // At attach the size is often still zero, so the start waits for onSizeChanged.
        if (getAnimation() == null && getWidth() > 0 && getHeight() > 0) {
            startPulse(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) startPulse(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
