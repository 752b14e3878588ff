/*
 * View animation that collapses a view in a LinearLayout. It pushes the view's bottom margin from
 * 0 to minus the view's height, and requests a layout every frame.
 */
package com.cyvofen.android.ui.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Collapses a view inside a LinearLayout by moving its bottom margin from 0 to minus its height.
 * A negative bottom margin is what the adapters read as collapsed.
 */
public class RBPCollapseAnimation extends Animation
{
    private final View view;
    private final int height;

    public RBPCollapseAnimation(View view, int duration)
    {
        this.view = view;
        // Height is read once at construction, so the view must already be laid out; a height of 0
        // makes the animation change nothing.
        this.height = view.getHeight();

        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // E.g. height 120 at interpolatedTime 0.5 gives a margin of -60, and -120 at the end.
        layoutParams.bottomMargin = -(int) (height * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds()
    {
        // Tells the framework the view's layout changes during the animation.
        return true;
    }
}
