/*
 * Button that plays a short press effect on demand, scaling down to 90% and back.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class AnimatedPressButton extends Button {

    public AnimatedPressButton(Context context) {
        super(context);
    }

    public AnimatedPressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedPressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void playPress() {
        // Built once and kept on the view; a repeat count of 1 with reverse gives a shrink and
        // then a return, 200 ms in all. The pivot comes from the size at the first call, so a call
        // before layout pivots on the top-left corner.
        if (getAnimation() == null) {
            Animation a = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, getWidth() / 2, getHeight() / 2);
            a.setRepeatCount(1);
            a.setRepeatMode(Animation.REVERSE);
            a.setDuration(100);
            setAnimation(a);
        }
        startAnimation(getAnimation());
    }
}
