/*
 * Text view that fades its text forever between full and half opacity, starting when it is
 * attached to a window.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class AnimatedTextView extends TextView {

    public AnimatedTextView(Context context) {
        super(context);
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unlike the scale views, no size is needed, so attaching alone is enough. The animation is
     * made once and kept, so each later attach restarts the same one: 2000 ms each way, eased at
     * both ends.
     */
    private void startFade() {
        if (getAnimation() == null) {
            setAnimation(new AlphaAnimation(1.0f, 0.5f));
            getAnimation().setInterpolator(new AccelerateDecelerateInterpolator());
            getAnimation().setRepeatCount(Animation.INFINITE);
            getAnimation().setRepeatMode(Animation.REVERSE);
            getAnimation().setDuration(2000);
        }
        startAnimation(getAnimation());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startFade();
    }
}
