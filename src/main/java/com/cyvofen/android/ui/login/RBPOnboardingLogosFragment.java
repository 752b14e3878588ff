/*
 * Builds an onboarding page where nine merchant logos fly out into a 3x3 grid. onCreateView
 * inflates the layout and keeps the logo container. After the activity is created, a 300 ms
 * delayed task calls addLogos if the fragment is still attached. addLogos squares the container,
 * adds every tile at the centre cell and animates each one to its own cell. merchantLogoResourceId
 * picks each tile's image by its index.
 */
package com.cyvofen.android.ui.login;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportFragment;

import java.util.ArrayList;
import java.util.List;

public class RBPOnboardingLogosFragment extends RBPBaseSupportFragment {

    /**
     * This is the grid's side length: the grid holds GRID_ITEMS * GRID_ITEMS tiles, and each tile
     * is the square's side divided by GRID_ITEMS.
     */
    private static int GRID_ITEMS = 3;
    private View view;
    private FrameLayout logosContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_onboarding_1, container, false);
        logosContainer = (FrameLayout)view.findViewById(R.id.logosContainer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // addLogos reads the container's width and height, so it is delayed until the container
        // has had time to be laid out. A zero size would produce zero-sized tiles.
        logosContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page can be left before the delay ends.
                if (getActivity() != null) {
                    addLogos(logosContainer);
                }
            }
        }, 300);
    }

    private void addLogos(FrameLayout container) {

        int width = container.getWidth();
        int height = container.getHeight();
        // The smaller side sets the square, so a 600x900 container gives a 600-pixel square and
        // 200-pixel tiles.
        int dimension = Math.min(width, height);

        // The container shrinks to that square so the grid fills it. Integer division can leave a
        // remainder: a 700-pixel side gives 233-pixel tiles, which cover 699 pixels.
        container.setLayoutParams(new LinearLayout.LayoutParams(dimension, dimension));
        final int logoSize = dimension / GRID_ITEMS;

        List<ObjectAnimator> animatorList = new ArrayList<>();
        for (int i=0; i< GRID_ITEMS * GRID_ITEMS; i++) {

            // For example, i=5 gives column 2, row 1, which is target (400, 200) with 200-pixel logos.
            int xIndex = i % GRID_ITEMS;
            int yIndex = i / GRID_ITEMS;

            FrameLayout logo = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.layout_logocircle, container, false);
            // Every tile starts at the middle cell (logoSize, logoSize), so the tiles spread
            // outward from the centre. The middle tile, i=4, is animated to where it already sits.
            logo.setY(logoSize);
            logo.setX(logoSize);


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(logoSize, logoSize);
            logo.setLayoutParams(params);

            ImageView logoImage = (ImageView)logo.findViewById(R.id.logoImageView);
            int merchantLogoId = merchantLogoResourceId(i);
            logoImage.setImageResource(merchantLogoId);

            container.addView(logo);

            // Only the end value is given, so each animator starts from the position set above.
            // The "y" and "x" properties are driven through the view's setY and setX.
            ObjectAnimator animY = ObjectAnimator.ofFloat(logo, "y", logoSize * yIndex);
            animatorList.add(animY);

            ObjectAnimator animX = ObjectAnimator.ofFloat(logo, "x", logoSize * xIndex);
            animatorList.add(animX);
        }

        ObjectAnimator[] animators = animatorList.toArray(new ObjectAnimator[animatorList.size()]);

        AnimatorSet animSetXY = new AnimatorSet();
        // All 18 animators, two for each tile, run together over the same 300 ms.
        animSetXY.playTogether(animators);
        animSetXY.setDuration(300);
        animSetXY.start();
    }

    /**
     * Maps tile indices 1 to 8 to merchant2 through merchant9. Index 0 and any index outside the
     * switch keep the default, merchant1.
     */
    private int merchantLogoResourceId(int i) {
        int merchantLogoId = R.drawable.merchant1;
        switch (i) {
            case 1:
                merchantLogoId = R.drawable.merchant2;
                break;

            case 2:
                merchantLogoId = R.drawable.merchant3;
                break;

            case 3:
                merchantLogoId = R.drawable.merchant4;
                break;

            case 4:
                merchantLogoId = R.drawable.merchant5;
                break;

            case 5:
                merchantLogoId = R.drawable.merchant6;
                break;

            case 6:
                merchantLogoId = R.drawable.merchant7;
                break;

            case 7:
                merchantLogoId = R.drawable.merchant8;
                break;

            case 8:
                merchantLogoId = R.drawable.merchant9;
                break;
        }

        return merchantLogoId;
    }
}
