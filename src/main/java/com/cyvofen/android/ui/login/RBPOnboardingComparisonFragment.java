/*
 * Shows an onboarding page whose circular image is revealed by growing its radius whenever the
 * fragment becomes the visible page. The layout is inflated in onCreateView, and setMenuVisibility
 * then drives the effect: true queues animateReveal, and false hides the image and shrinks it back
 * to radius 1. Before onCreateView runs, imageContainer is null and visibility changes do nothing.
 */
package com.cyvofen.android.ui.login;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPCircleImageView;

public class RBPOnboardingComparisonFragment extends RBPBaseSupportFragment {

    private View view;
    /**
     * Set in onCreateView, and setMenuVisibility checks it for null because the visibility
     * callback can arrive before the view exists.
     */
    private RelativeLayout imageContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_onboarding_3, container, false);
        imageContainer = (RelativeLayout)view.findViewById(R.id.imageContainer);
        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && imageContainer != null) {
            final RBPCircleImageView imageView = (RBPCircleImageView)imageContainer.findViewById(R.id.circleImageView);
            // Posting runs the reveal later on the UI thread, after the current visibility call
            // returns, rather than animating inside it.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    animateReveal(imageView);
                }
            });
        } else {
            if (imageContainer != null) {
                RBPCircleImageView imageView = (RBPCircleImageView)imageContainer.findViewById(R.id.circleImageView);
                // Hiding the image and resetting its radius to 1 makes the next reveal start from
                // a tiny circle again.
                imageView.setVisibility(View.GONE);
                imageView.setRadius(1);
            }
        }
    }

    private void animateReveal(final RBPCircleImageView imageView) {

        try {
            imageView.setVisibility(View.VISIBLE);
            imageView.setRadius(1);

            // Each frame's animated value, from 0 to 800 over 250 ms, becomes the circle's radius.
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 800f);
            anim.setDuration(250);
            anim.start();
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    imageView.setRadius(value);
                }
            });
        } catch (Exception ex) {
            // A failure during setup is only logged, and the image stays visible at radius 1 or
            // whatever radius was last set.
            Log.w("RBPOnboardingComparisonFragment", "animateReveal", ex);
        }
    }
}
