package com.talvovex.notificationlightled.customclass;

import android.animation.ValueAnimator;

/**
 * The edge light's animator: a ValueAnimator with the glow's own names for its repeat settings
 * and an update listener that gets the GlowAnimator itself.
 */
public class GlowAnimator extends ValueAnimator {

    public interface GlowUpdateListener {
        void onUpdate(GlowAnimator animator);
    }

    public static GlowAnimator ofInt(int... values) {
        GlowAnimator animator = new GlowAnimator();
        animator.setIntValues(values);
        return animator;
    }

    public static GlowAnimator ofFloat(float... values) {
        GlowAnimator animator = new GlowAnimator();
        animator.setFloatValues(values);
        return animator;
    }

    public void addUpdateListener(final GlowUpdateListener listener) {
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onUpdate(GlowAnimator.this);
            }
        });
    }

    public void setRepeatLimit(int count) {
        setRepeatCount(count);
    }

    /** 1 starts each repeat over, 2 runs every other one backwards. */
    public void setRepeatStyle(int style) {
        setRepeatMode(style == 2 ? REVERSE : RESTART);
    }

    /**
     * Sets the animator duration scale of this process, so the glow runs at its own speed even when
     * the system's animation scale is 0 (animations off), where every animator would end at once.
     */
    public static void setGlobalDurationScale(float scale) {
        try {
            ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, scale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
