/*
 * Adapter for Animation.AnimationListener: extending it, or creating it anonymously, lets a
 * listener override only the events it handles out of start, end and repeat.
 */
package com.syledex.utils;

import android.view.animation.Animation;

/**
 * An animation listener whose callbacks all default to doing nothing.
 */
public class BKDAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
