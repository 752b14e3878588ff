/*
 * Shows the cashback interstitial for one merchant. onCreateView reads the merchant passed to
 * setMerchant and picks one of three messages, so setMerchant must run before the view is created
 * or the merchant counts as absent. Each onResume runs a 2.5 second animation that drives the
 * progress text from 0 to 1. Once the view exists, setBackground puts a shrunken copy of a bitmap
 * into the background image.
 */
package com.cyvofen.android.ui.merchant;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseFragment;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.controls.RBPProgressTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;

public class RBPMerchantLoadingFragment extends RBPBaseFragment {
    /**
     * Prints at most two decimals and drops trailing zeros, so 2.5 prints as "2.5" and 3.0 prints
     * as "3"; it is static and shared by all instances.
     */
    private static DecimalFormat percentFormatter = new DecimalFormat("#.##");

    private RBPProgressTextView percentCashbackProgressText;
    private RBSMerchant merchant;
    /**
     * Root view kept from onCreateView so setBackground can find the background image; it stays
     * null until the view is created.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_merchantloading, container, false);

        percentCashbackProgressText = (RBPProgressTextView) view.findViewById(R.id.percentCashbackProgressText);

        TextView loadingText = (TextView) view.findViewById(R.id.loadingText);
        TextView loadingText2 = (TextView) view.findViewById(R.id.loadingText2);

        // A missing or untracked merchant gets the no-tracking text, and a tracked merchant whose
        // high cashback is zero or less gets the no-cashback text; only positive cashback fills
        // both text lines.
        if (merchant != null && merchant.isTracking()) {
            if (merchant.getCashbackHigh() > 0.0d) {
                String cashbackAmount;
                // Flat-rate cashback is shown as money, otherwise as a percent; a varying amount
                // gets the up-to prefix, e.g. a varying 2.5 percent rate gives the up-to string
                // then "2.5%".
                if (merchant.isCashbackFlatRate()) {
                    if (merchant.isCashbackVaries()) {
                        cashbackAmount = getString(R.string.upTo) + " " + RBPTextUtil.getMoneyFormatter(getActivity()).format(merchant.getCashbackHigh());
                    } else {
                        cashbackAmount = RBPTextUtil.getMoneyFormatter(getActivity()).format(merchant.getCashbackHigh());
                    }
                } else {
                    if (merchant.isCashbackVaries()) {
                        cashbackAmount = getString(R.string.upTo) + " " + percentFormatter.format(merchant.getCashbackHigh()) + "%";
                    } else {
                        cashbackAmount = percentFormatter.format(merchant.getCashbackHigh()) + "%";
                    }
                }

                String loadingMessage = getString(R.string.loadingMessage, cashbackAmount);
                loadingText.setText(loadingMessage);
                loadingText2.setText(R.string.loadingMessage2);
            } else {
                loadingText.setText(R.string.noCashbackMessage);
            }
        } else {
            loadingText.setText(R.string.noCashbackTrackingMessage);
        }

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the fragment restarts the progress from zero.
        animateProgress();
    }

    public void setMerchant(RBSMerchant merchant) {
        this.merchant = merchant;
    }

    private void animateProgress() {
        // Skipped before onCreateView, because the progress control is only looked up there.
        if (percentCashbackProgressText != null) {
            try {
                ValueAnimator anim = ValueAnimator.ofFloat(0, 1); // Make float animator from 0 to 1.
                anim.setDuration(2500);
                anim.start();
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        percentCashbackProgressText.setProgress(value);
                    }
                });
            } catch (Exception ex) {
                Log.w("RBPMerchantLoadingFragment", "animateProgress", ex);
            }
        }
    }

    public void setBackground(Bitmap bkg) {
        if (bkg != null) {
            // Relies on the root kept by onCreateView, so this must be called after the view is
            // created.
            ImageView backgroundImage = (ImageView) view.findViewById(R.id.backgroundImage);
            blur(bkg, backgroundImage);
        }
    }

    private void blur(Bitmap bkg, ImageView view) {
        // Integer division shrinks each side by 16, e.g. a 1080 by 1920 bitmap becomes 67 by 120,
        // and scaling is done with filtering on.
        int scaleFactor = 16;
        int dstWidth = bkg.getWidth() / scaleFactor;
        int dstHeight = bkg.getHeight() / scaleFactor;
        Bitmap scaled = Bitmap.createScaledBitmap(bkg, dstWidth, dstHeight, true);
        view.setImageBitmap(scaled);
    }
}
