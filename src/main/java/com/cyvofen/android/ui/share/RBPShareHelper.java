/*
 * Static helpers for sharing. One group checks which invite providers are usable and builds their
 * intents. For Twitter and Facebook the target app is found by a substring match on package names.
 * Email and SMS use SENDTO intents. Stores, deals and products first fetch a share link from the
 * merchant manager asynchronously. That link then goes to the system chooser through a common
 * listener.
 */
package com.cyvofen.android.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.RBPBaseSupportActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Share intents for the invite providers, and share links for stores, deals and products.
 */
public final class RBPShareHelper {

    /**
     * Provider names serve both as entries in the provider set and as substrings matched against
     * package names.
     */
    public static final String ProviderTwitter = "twitter";
    public static final String ProviderFacebook = "facebook";
    public static final String ProviderEmail = "email";
    public static final String ProviderSMS = "sms";

    private RBPShareHelper() {
    }

    /**
     * The providers whose share intents resolve on this device.
     */
    public static Set<String> getShareProviders(Context context) {
        // Twitter and Facebook count only when an installed plain-text sender's package name
        // contains the name. Email and SMS count when any activity handles SENDTO for their
        // scheme.
        Set<String> providers = new HashSet<String>();
        if (findSendPackage(context, ProviderTwitter) != null) {
            providers.add(ProviderTwitter);
        }
        if (findSendPackage(context, ProviderFacebook) != null) {
            providers.add(ProviderFacebook);
        }
        if (resolves(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))) {
            providers.add(ProviderEmail);
        }
        if (resolves(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))) {
            providers.add(ProviderSMS);
        }
        return providers;
    }

    public static void shareTwitter(Activity activity, String message, String url) {
        // The text is the message, a space, then the url.
        Intent intent = createSendIntent(message + " " + url);
        // Pins the intent to the package found the same way getShareProviders detects it, so no
        // chooser appears.
        intent.setPackage(findSendPackage(activity, ProviderTwitter));
        activity.startActivity(intent);
    }

    public static void shareFacebook(Activity activity, String message, String subject, String url) {
        Intent intent = createSendIntent(message + " " + url);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setPackage(findSendPackage(activity, ProviderFacebook));
        activity.startActivity(intent);
    }

    public static void shareEmail(Activity activity, String message, String subject, String url) {
        // SENDTO with a bare mailto: limits the handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
        activity.startActivity(intent);
    }

    public static void shareSms(Activity activity, String message, String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // The SMS text goes in the sms_body extra, which messaging apps read for SENDTO smsto:.
        intent.putExtra("sms_body", message + " " + url);
        activity.startActivity(intent);
    }

    public static void shareMerchant(RBPBaseSupportActivity activity, RBSMerchant merchant, String sourceLocation) {
        // Share links are fetched with the Share purpose and the caller's sourceLocation; the url
        // arrives later in createLinkListener.
        activity.getRBPApplication().getMerchantManager().linkForMerchant(merchant, RBSMerchantManager.LinkPurpose.Share, sourceLocation, createLinkListener(activity));
    }

    public static void shareOffer(RBPBaseSupportActivity activity, RBSOffer offer, String sourceLocation) {
        activity.getRBPApplication().getMerchantManager().linkForOffer(offer, RBSMerchantManager.LinkPurpose.Share, sourceLocation, createLinkListener(activity));
    }

    public static void shareProduct(RBPBaseSupportActivity activity, RBSProduct product, String sourceLocation) {
        activity.getRBPApplication().getMerchantManager().linkForProduct(product, RBSMerchantManager.LinkPurpose.Share, sourceLocation, createLinkListener(activity));
    }

    /**
     * Offers the share link through the system chooser.
     */
    private static RBSBaseManager.Listener<String> createLinkListener(final RBPBaseSupportActivity activity) {
        return new RBSBaseManager.Listener<String>() {
            @Override
            public void onSuccess(String url) {
                // Only the url is sent as text, through a chooser with no title.
                activity.startActivity(Intent.createChooser(createSendIntent(url), null));
            }

            @Override
            public void onFailure(RennozoException ex) {
                // Errors fetching the link go to the activity's own exception handling.
                activity.handleException(ex, true);
            }
        };
    }

    private static Intent createSendIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * The first package handling a plain-text send whose name contains the provider's name, or
     * null.
     */
    private static String findSendPackage(Context context, String provider) {
        // Searches every activity that takes a plain-text send and returns the first package, in
        // package-manager order, whose name contains the provider. E.g. "com.example.twitter.app"
        // matches "twitter".
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(createSendIntent(""), 0)) {
            if (info.activityInfo.packageName.contains(provider)) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    private static boolean resolves(Context context, Intent intent) {
        // True when at least one activity can handle the intent.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
