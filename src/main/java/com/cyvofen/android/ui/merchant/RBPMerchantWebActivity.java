/*
 * Opens a merchant's purchase link in an in-app WebView. The merchant, and at most one of a
 * product or an offer, arrive as intent extras. loadWebContent asks the merchant manager for a
 * link and loads the URL it returns; a deals screen result can replace the offer and reload. On
 * first creation a loading fragment fills the interstitial container, and a 3 second timer calls
 * loadCompleted to hide it and show the deal count. The finished flag, set in onDestroy, stops
 * that timer from touching views once the activity is gone. The back key asks for confirmation
 * before closing.
 */
package com.cyvofen.android.ui.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseActivity;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.ui.RBPGlobals;
import com.cyvofen.android.util.RBPTextUtil;

public class RBPMerchantWebActivity extends RBPBaseActivity {
    /**
     * Extra keys shared by the three factory methods and onCreate; each value travels as a
     * Serializable object.
     */
    private static String EXTRA_MERCHANT = "merchant";
    private static String EXTRA_PRODUCT = "product";
    private static String EXTRA_OFFER = "offer";

    private RBSMerchant merchant;
    private RBSProductComparison product;
    private RBSOffer offer;

    private WebView webView;
    private RBPMerchantLoadingFragment loadingFragment;
    private LinearLayout interstitialContainer;

    /**
     * Set in onDestroy and read by loadCompleted, so the 3 second timer posted in onCreate does
     * nothing once the activity is destroyed.
     */
    private boolean finished = false;

    /**
     * Each factory targets the application context and sets the merchant plus at most one of
     * product or offer; which extra is present decides the link that loadWebContent requests.
     */
    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);

        return intent;
    }

    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant, RBSProductComparison product) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        intent.putExtra(EXTRA_PRODUCT, product);

        return intent;
    }

    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant, RBSOffer offer) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        intent.putExtra(EXTRA_OFFER, offer);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchantweb);

        // Any of these may be null when the extra was not set; a missing merchant is handled by
        // the null checks below.
        merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);
        product = (RBSProductComparison) getIntent().getSerializableExtra(EXTRA_PRODUCT);
        offer = (RBSOffer) getIntent().getSerializableExtra(EXTRA_OFFER);

        TextView percentCashbackText = (TextView) findViewById(R.id.percentCashbackText);
        // Shows the grey no-cashback text when the merchant is absent, untracked or has a high
        // cashback of exactly zero; otherwise the message comes from the shared text helper.
        if (merchant == null || !merchant.isTracking() || merchant.getCashbackHigh() == 0.0) {
            percentCashbackText.setText(R.string.noCashBack);
            percentCashbackText.setTextColor(getResources().getColor(R.color.rbp_grey));
        } else {
            percentCashbackText.setText(RBPTextUtil.cashbackMessage(this, merchant));
        }

        TextView nameText = (TextView) findViewById(R.id.nameText);
        nameText.setText(merchant != null ? merchant.getName() : "");

        interstitialContainer = (LinearLayout) findViewById(R.id.interstitialContainer);

        webView = (WebView) findViewById(R.id.webView);
        // Starts at 60 percent scale with overview mode and a wide viewport so a wide page fits
        // the screen, and zoom controls let the user enlarge it.
        webView.setInitialScale(60);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript, DOM storage and script-opened windows are allowed, while multiple-window
        // support is off, so a window a script opens loads in this same view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Sends this fixed user agent string instead of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The progress indicator is visible from each page start until that page finishes.
                findViewById(R.id.progressIndicator).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                findViewById(R.id.progressIndicator).setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing
                // the URL to another app.
                return false;
            }
        });

        // The link request starts at once, so the page loads while the interstitial is still
        // showing.
        loadWebContent();

        // Insert the interstitial fragment
        if (findViewById(R.id.interstitialContainer) != null && savedInstanceState == null) {

            loadingFragment = new RBPMerchantLoadingFragment();
            loadingFragment.setMerchant(merchant);
            getFragmentManager().beginTransaction().add(R.id.interstitialContainer, loadingFragment).commit();

            // Hides the interstitial after 3000 ms, a little longer than the fragment's 2500 ms
            // progress animation.
            interstitialContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCompleted();
                }
            }, 3000);
        }
        else if (savedInstanceState != null) {
            // The restored interstitial has already been shown before the re-creation.
            loadCompleted();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_DEALS is the request code used in dealsClicked. An offer takes precedence in
        // loadWebContent, so the page reloads with that offer's link.
        if (requestCode == RBPGlobals.REQUEST_CODE_DEALS && resultCode == RESULT_OK && data != null && data.hasExtra(RBPMerchantDealsActivity.EXTRA_OFFER)) {
            offer = (RBSOffer) data.getSerializableExtra(RBPMerchantDealsActivity.EXTRA_OFFER);
            loadWebContent();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Must be set before the delayed timer fires so that loadCompleted skips its view work.
        finished = true;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes the screen or steps back in page
        // history directly; only Yes finishes, and No just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.closeBrowser)
                .setMessage(R.string.closeBrowserMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RBPMerchantWebActivity.this.finish();
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Requests a purchase link for the most specific item present (offer first, then product, then
     * merchant) and loads the returned URL on success. Failures go to handleException, and when
     * all three are null nothing is loaded.
     */
    private void loadWebContent() {
        if (offer != null) {
            getRBPApplication().getMerchantManager().linkForOffer(offer, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", new RBSBaseManager.Listener<String>() {
                @Override
                public void onSuccess(String results) {
                    webView.loadUrl(results);
                }

                @Override
                public void onFailure(RennozoException ex) {
                    handleException(ex);
                }
            });
        } else if (product != null) {
            getRBPApplication().getMerchantManager().linkForProduct(product, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", new RBSBaseManager.Listener<String>() {
                @Override
                public void onSuccess(String results) {
                    webView.loadUrl(results);
                }

                @Override
                public void onFailure(RennozoException ex) {
                    handleException(ex);
                }
            });
        } else if (merchant != null) {
            getRBPApplication().getMerchantManager().linkForMerchant(merchant, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", new RBSBaseManager.Listener<String>() {
                @Override
                public void onSuccess(String results) {
                    webView.loadUrl(results);
                }

                @Override
                public void onFailure(RennozoException ex) {
                    handleException(ex);
                }
            });
        }
    }

    /**
     * Get the webView content as a Bitmap
     *
     * @return - Bitmap from the webView
     */
    public Bitmap getWebviewContentBitmap() {
        Bitmap bitmap = null;
        try {
            // A null result from getBitmapFromView makes createBitmap throw; that exception and
            // any other is swallowed, so callers get null when nothing could be captured.
            bitmap = Bitmap.createBitmap(getBitmapFromView(webView));
        } catch (Exception ex) { /* Ignore */ }

        return bitmap;
    }

    /**
     * Convert a view to a Bitmap
     *
     * @param view - a View derivative with content to be captured as a bitmap
     * @return - a Bitmap of the View content
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap;
        // A view that is not laid out yet has zero width or height, and createBitmap rejects zero
        // sizes, so null is returned for it.
        if (view == null || view.getHeight() == 0 || view.getWidth() == 0) {
            returnedBitmap = null;
        } else {
            try {
                // Create a Bitmap with the same dimensions
                returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                // Draw the view on the Bitmap
                Canvas canvas = new Canvas(returnedBitmap);
                // The background is drawn first, or the canvas is filled transparent when there is
                // none, and then the view draws itself on top at full view size in ARGB_8888.
                Drawable bgDrawable = view.getBackground();
                if (bgDrawable != null) {
                    bgDrawable.draw(canvas);
                } else {
                    canvas.drawColor(Color.TRANSPARENT);
                }

                view.draw(canvas);
            } catch (Exception ex) {
                Log.w("RBPMerchantWebActivity", "getBitmapFromView", ex);
                // Any exception while allocating or drawing is logged and turned into a null
                // result.
                returnedBitmap = null;
            }
        }

        return returnedBitmap;
    }

    public void closeClicked(View view) {
        finish();
    }

    public void dealsClicked(View view) {
        // Started for a result: an offer chosen on the deals screen comes back through
        // onActivityResult and reloads the page.
        Intent intent = RBPMerchantDealsActivity.createStartActivityIntent(RBPMerchantWebActivity.this, merchant);

        startActivityForResult(intent, RBPGlobals.REQUEST_CODE_DEALS);
    }

    public void shopNowClicked(View view) {
        // Hides the interstitial early; the 3 second timer still calls loadCompleted later, which
        // fills in the deal count.
        interstitialContainer.setVisibility(View.GONE);
    }

    public void readMoreClicked(View view) {
        startActivity(RBPMerchantInfoActivity.createStartActivityIntent(this, merchant));
    }

    @Override
    public void backClicked(View view) {
        // Steps back in page history; the hardware back key goes through the confirm dialog
        // instead.
        webView.goBack();
    }

    public void forwardClicked(View view) {
        webView.goForward();
    }

    public void refreshClicked(View view) {
        webView.reload();
    }

    private void loadCompleted() {
        // Reached from the timer or at once on re-creation, and guarded because the timer can fire
        // after onDestroy.
        if (!finished) {
            interstitialContainer.setVisibility(View.GONE);

            View dealIcon = findViewById(R.id.dealIcon);
            TextView dealsText = (TextView) findViewById(R.id.dealsText);

            // The deal icon and text are made visible only for a merchant with at least one deal,
            // e.g. a count of 4 gives "4 " followed by the deals string; otherwise they keep their
            // layout visibility.
            if (merchant != null && merchant.getDealCount() > 0) {
                dealsText.setText(String.format("%d %s", merchant.getDealCount(), getString(R.string.deals)));
                dealIcon.setVisibility(View.VISIBLE);
                dealsText.setVisibility(View.VISIBLE);
            }
        }
    }
}
