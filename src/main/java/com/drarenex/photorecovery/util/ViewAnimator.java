/*
 * Builds keyframed property animations for views: a horizontal shake, a scale pulse with a
 * rotation wobble, and a bounce combining scale and rotation. playShake and createBounce return
 * animators for the caller to start, while playScaleRotate starts its own. Keyframe fractions are
 * positions within the animator's duration, so each value is reached at fraction times duration.
 */
package com.drarenex.photorecovery.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;

public class ViewAnimator {
    public static ObjectAnimator playShake(View view) {
        Property<View, Float> property = View.TRANSLATION_X;
        // Swings between -16 and 16 pixels at fractions 0.16 apart, so with the 1500 ms duration
        // each swing takes 240 ms; the first and last keyframes at 0 leave the view where it
        // began.
        PropertyValuesHolder anim0 = PropertyValuesHolder.ofKeyframe(property,
                Keyframe.ofFloat(0.0f, 0),
                Keyframe.ofFloat(0.10f, -16),
                Keyframe.ofFloat(0.26f, 16),
                Keyframe.ofFloat(0.42f, -16),
                Keyframe.ofFloat(0.58f, 16),
                Keyframe.ofFloat(0.74f, -16),
                Keyframe.ofFloat(0.90f, 16),
                Keyframe.ofFloat(1f, 0)
        );

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, anim0).setDuration(1500);
        return animator;
    }

    public static void playScaleRotate(View view, float scale1, float scale2, float angle, long duration) {
        // A null view returns without creating an animator.
        if (view == null) return;
        // Scale reaches scale1 at a quarter and scale2 at half, holds until three quarters, then
        // returns to 1; with 800 ms, scale1 1.2 and scale2 0.9, the view is 1.2 at 200 ms, 0.9
        // from 400 to 600 ms and 1 at 800 ms.
        PropertyValuesHolder p1 = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0.00f, 1),
                Keyframe.ofFloat(0.25f, scale1),
                Keyframe.ofFloat(0.5f, scale2),
                Keyframe.ofFloat(0.75f, scale2),
                Keyframe.ofFloat(1f, 1)
        );
        PropertyValuesHolder p2 = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0.00f, 1),
                Keyframe.ofFloat(0.25f, scale1),
                Keyframe.ofFloat(0.5f, scale2),
                Keyframe.ofFloat(0.75f, scale2),
                Keyframe.ofFloat(1f, 1)
        );

        Property<View, Float> property = View.ROTATION;
        // Rotation flips between -angle and angle degrees every tenth of the duration, nine swings
        // in all, and ends at 0 so the view is left upright.
        PropertyValuesHolder p3 = PropertyValuesHolder.ofKeyframe(property,
                Keyframe.ofFloat(0.0f, 0),
                Keyframe.ofFloat(0.1f, -angle),
                Keyframe.ofFloat(0.2f, angle),
                Keyframe.ofFloat(0.3f, -angle),
                Keyframe.ofFloat(0.4f, angle),
                Keyframe.ofFloat(0.5f, -angle),
                Keyframe.ofFloat(0.6f, angle),
                Keyframe.ofFloat(0.7f, -angle),
                Keyframe.ofFloat(0.8f, angle),
                Keyframe.ofFloat(0.9f, -angle),
                Keyframe.ofFloat(1.0f, 0)
        );

        // All three holders share one animator, so the scale pulse and the wobble run over the
        // same duration.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, p1, p2, p3).setDuration(duration);
        animator.start();
    }

    public static ObjectAnimator playBounce(View view) {
        // Intensity 1.0 keeps the rotation at the base 3 degrees.
        return createBounce(view, 1.0f);
    }

    public static ObjectAnimator createBounce(View view, float intensity) {
        // Both axes shrink to 0.9 over the first 20 percent, swell to 1.1 from 30 to 90 percent,
        // and return to 1 at the end.
        PropertyValuesHolder p1 = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0.00f, 1),
                Keyframe.ofFloat(0.10f, 0.9f),
                Keyframe.ofFloat(0.20f, 0.9f),
                Keyframe.ofFloat(0.30f, 1.1f),
                Keyframe.ofFloat(0.40f, 1.1f),
                Keyframe.ofFloat(0.5f, 1.1f),
                Keyframe.ofFloat(0.60f, 1.1f),
                Keyframe.ofFloat(0.70f, 1.1f),
                Keyframe.ofFloat(0.80f, 1.1f),
                Keyframe.ofFloat(0.9f, 1.1f),
                Keyframe.ofFloat(1f, 1)
        );

        PropertyValuesHolder p2 = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0.00f, 1),
                Keyframe.ofFloat(0.10f, 0.9f),
                Keyframe.ofFloat(0.20f, 0.9f),
                Keyframe.ofFloat(0.30f, 1.1f),
                Keyframe.ofFloat(0.40f, 1.1f),
                Keyframe.ofFloat(0.5f, 1.1f),
                Keyframe.ofFloat(0.60f, 1.1f),
                Keyframe.ofFloat(0.70f, 1.1f),
                Keyframe.ofFloat(0.80f, 1.1f),
                Keyframe.ofFloat(0.90f, 1.1f),
                Keyframe.ofFloat(1f, 1)
        );

        Property<View, Float> property = View.ROTATION;
        // Rotation amplitude is range times intensity, so intensity 2 gives a 6-degree swing; the
        // first three keyframes hold the negative tilt before the back-and-forth begins.
        float range = 3.0f;
        PropertyValuesHolder p3 = PropertyValuesHolder.ofKeyframe(property,
                Keyframe.ofFloat(0.0f, 0),
                Keyframe.ofFloat(0.1f, -range * intensity),
                Keyframe.ofFloat(0.2f, -range * intensity),
                Keyframe.ofFloat(0.3f, -range * intensity),
                Keyframe.ofFloat(0.4f, range * intensity),
                Keyframe.ofFloat(0.5f, -range * intensity),
                Keyframe.ofFloat(0.6f, range * intensity),
                Keyframe.ofFloat(0.7f, -range * intensity),
                Keyframe.ofFloat(0.8f, range * intensity),
                Keyframe.ofFloat(0.9f, -range * intensity),
                Keyframe.ofFloat(1.0f, 0));

        // Fixed at 1000 ms and returned unstarted, so the caller decides when to start it.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, p1, p2, p3).setDuration(1000);
        return animator;
    }

}
