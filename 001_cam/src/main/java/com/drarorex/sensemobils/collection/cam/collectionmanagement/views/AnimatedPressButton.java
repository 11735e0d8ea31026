/*
 * Shrinks the button to 90% about its centre and back on each press, creating the animation on the
 * first press and reusing it afterwards.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

/**
 * Button that plays a short scale animation when pressed
 *
 */
public class AnimatedPressButton extends Button {
    public AnimatedPressButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    public void animatePress() {
        Animation animation = getAnimation();
        // First click
        if(animation == null) {
            // The pivot is in absolute pixels, taken from the size at the first press, so later
            // resizes keep the old centre.
            animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                    getWidth()/2, getHeight()/2);
            // One reversed repeat makes a shrink then a grow back, 100 ms each, 200 ms in all.
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(100);
            setAnimation(animation);
        }
        startAnimation(animation);
    }
}
