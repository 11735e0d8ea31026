/*
 * Image view that shows the loading drawable and pulses it between 80% and full size about its
 * centre, 600 ms each way, forever. Only the constructor taking an AttributeSet exists.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.drarorex.sensemobils.management.cams.trial.R;

public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_loading);
    }

    /**
     * Created once with the pivot from the first nonzero size, then reused on every later start.
     */
    private void startLoopAnimation(int w, int h) {
        if (getAnimation() == null) {
            setAnimation(new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, w / 2, h / 2));
            getAnimation().setRepeatCount(Animation.INFINITE);
            getAnimation().setRepeatMode(Animation.REVERSE);
            getAnimation().setDuration(600);
        }
        startAnimation(getAnimation());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips the start while the size is zero; onSizeChanged starts the pulse once layout gives
        // a size.
        if (getAnimation() == null && getWidth() > 0 && getHeight() > 0) {
            startLoopAnimation(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            startLoopAnimation(w, h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
