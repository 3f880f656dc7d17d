/*
 * Image view that plays the loading_circle_ani animation while visible. setVisibility restarts the
 * animation from the beginning for VISIBLE and clears it for any other value, then applies the
 * visibility.
 */
package com.drarenex.photorecovery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.drarenex.photorecovery.R;

public class LoadCircleAniView extends AppCompatImageView {
    private Animation animation;

    public LoadCircleAniView(Context context) {
        super(context);
    }

    public LoadCircleAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadCircleAniView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void startLoading() {
        // Clearing first makes each call restart the animation from its beginning.
        clearAnimation();
        try {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_circle_ani);
            startAnimation(animation);
        } catch (Exception e) {
            // If loading fails, the view stays static and the field stays null.
            animation = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            startLoading();
        } else {
            clearAnimation();
        }
        super.setVisibility(visibility);
    }
}
