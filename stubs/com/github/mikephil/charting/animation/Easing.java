package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Stand-in for MPAndroidChart's Easing: the easing curves a chart animation can follow.
 */
public class Easing {

    /**
     * Holds only EaseInOutQuad of MPAndroidChart's many easing options.
     */
    public enum EasingOption implements TimeInterpolator {
        /** Quadratic, speeding up over the first half and slowing down over the second. */
        EaseInOutQuad {
            @Override
            public float getInterpolation(float t) {
                return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
            }
        }
    }
}
