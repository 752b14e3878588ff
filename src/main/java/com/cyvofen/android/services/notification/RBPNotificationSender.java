/*
 * Posts the app's push notifications, each opening a different screen when tapped: the launch
 * screen, a web page, an offer list, a product list, a single product, a merchant list or a single
 * merchant. Every public method resolves the app's label and icon as title and small icon, wraps a
 * screen intent in a PendingIntent, and passes both to showNotification. The product and merchant
 * variants first load their entity asynchronously through the application's managers and post only
 * from the success callback. All notifications share id 0 and request code 0, so a new one
 * replaces the one this class posted before.
 */
package com.cyvofen.android.services.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.notification.RBPNotificationWebActivity;
import com.cyvofen.android.ui.notification.RBPOfferListActivity;
import com.cyvofen.android.ui.notification.RBPProductListActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every method is static.
 */
public class RBPNotificationSender {
	
    /**
     * The tap target is the intent the launcher would use to start the app.
     */
    public static void showGenericNotification(Context context, final String notificationMessage) {

        // Prepare intent which is triggered if the
        // notification is selected
        PackageManager pm = context.getPackageManager();
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        
        // Get app name and icon
        CharSequence notificationTitle = "";
        // Fallbacks used when the package lookup fails: an empty title and the platform's default
        // app icon. The same lookup is repeated in every method below.
        int notificationIcon = android.R.drawable.sym_def_app_icon;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            notificationTitle = pm.getApplicationLabel(ai);
            notificationIcon = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an equivalent existing pending intent has
        // its extras replaced instead of a second one being created. FLAG_IMMUTABLE prevents the
        // intent from being altered once it is handed out.
        PendingIntent intent =
            PendingIntent.getActivity(context.getApplicationContext(), 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(context, intent, notificationIcon, notificationTitle, notificationMessage);
	}
    public static void showWebNotification(Context context, final String notificationMessage, final String activityTitle, final String url) {

        // Prepare intent which is triggered if the
        // notification is selected
        PackageManager pm = context.getPackageManager();
        // The url and activityTitle go to the web screen; the notification title itself is still
        // the app label.
        Intent notificationIntent = RBPNotificationWebActivity.createStartActivityIntent(context, url, activityTitle);
        
        // Get app name and icon
        CharSequence notificationTitle = "";
        int notificationIcon = android.R.drawable.sym_def_app_icon;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            notificationTitle = pm.getApplicationLabel(ai);
            notificationIcon = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
        }

        PendingIntent intent =
            PendingIntent.getActivity(context.getApplicationContext(), 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(context, intent, notificationIcon, notificationTitle, notificationMessage);
	}

	/**
	 * Does nothing for a null context, null list or empty list.
	 */
	public static void showMultipleOffersNotification(List<String> offerIds, Context context, String notificationMessage) {
		if (context != null && offerIds != null && offerIds.size() != 0) {
	        // Copied into a fresh ArrayList before being placed in the screen intent, so later
	        // changes to the caller's list do not affect it.
	        ArrayList<String> offerIdsList = new ArrayList<String>();
			offerIdsList.addAll(offerIds);

	        // Prepare intent which is triggered if the
	        // notification is selected
	        PackageManager pm = context.getPackageManager();
	        Intent notificationIntent = RBPOfferListActivity.createStartActivityIntent(context, offerIdsList);
            
            // Get app name and icon
            CharSequence notificationTitle = "";
            int notificationIcon = android.R.drawable.sym_def_app_icon;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                notificationTitle = pm.getApplicationLabel(ai);
                notificationIcon = ai.icon;
            } catch (PackageManager.NameNotFoundException e) {
            }

	        PendingIntent intent =
	            PendingIntent.getActivity(context.getApplicationContext(), 0,
	                    notificationIntent,
	                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	        showNotification(context, intent, notificationIcon, notificationTitle, notificationMessage);
		}
	}

	/**
	 * Same guard and flow as showMultipleOffersNotification, but the tap opens the product list
	 * screen.
	 */
	public static void showMultipleProductNotification(List<String> productIds, Context context, String notificationMessage) {
		if (context != null && productIds != null && productIds.size() != 0) {
	        ArrayList<String> productIdsList = new ArrayList<String>();
			productIdsList.addAll(productIds);

	        // Prepare intent which is triggered if the
	        // notification is selected
	        PackageManager pm = context.getPackageManager();
	        Intent notificationIntent = RBPProductListActivity.createStartActivityIntent(context, productIdsList);
            
            // Get app name and icon
            CharSequence notificationTitle = "";
            int notificationIcon = android.R.drawable.sym_def_app_icon;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                notificationTitle = pm.getApplicationLabel(ai);
                notificationIcon = ai.icon;
            } catch (PackageManager.NameNotFoundException e) {
            }

	        PendingIntent intent =
	            PendingIntent.getActivity(context.getApplicationContext(), 0,
	                    notificationIntent,
	                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	        showNotification(context, intent, notificationIcon, notificationTitle, notificationMessage);
		}
	}

	/**
	 * Returns immediately and posts nothing until the merchant manager delivers the product; no
	 * notification appears if the lookup fails.
	 */
	public static void showProductNotification(final String productId, final Context context, final String notificationMessage) {
		
		// Find and load product
    	RBPApplication.getInstance().getMerchantManager().product(productId, new RBSBaseManager.Listener<RBSProduct>() {

			// Failures are ignored without logging.
			@Override
			public void onFailure(RennozoException ex) {
			}

			@Override
			public void onSuccess(RBSProduct product) {
		        // Prepare intent which is triggered if the
		        // notification is selected
		        PackageManager pm = context.getPackageManager();
		        // The tap opens the comparison screen for the loaded product.
		        Intent notificationIntent = RBPProductComparisonActivity.createStartActivityIntent(context, product);
	            
	            // Get app name and icon
	            CharSequence notificationTitle = "";
	            int notificationIcon = android.R.drawable.sym_def_app_icon;
	            try {
	                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
	                notificationTitle = pm.getApplicationLabel(ai);
	                notificationIcon = ai.icon;
	            } catch (PackageManager.NameNotFoundException e) {
	            }

		        PendingIntent intent =
		            PendingIntent.getActivity(context.getApplicationContext(), 0,
		                    notificationIntent,
		                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		        showNotification(context, intent, notificationIcon, notificationTitle, notificationMessage);
			}
        });
	}
	
	/**
	 * A null context, a null list or zero ids posts nothing. A single id is forwarded to
	 * showMerchantNotification, so isLocationNotification has no effect in that case. For two or
	 * more ids, only the first merchant is loaded, to supply its name for the location message.
	 */
	public static void showMultipleMerchantNotification(final List<String> merchantIds, final Context context, final boolean isLocationNotification, final String notificationMessage) {
		if (context != null && merchantIds != null && merchantIds.size() != 0) {
	        // Get the first merchant to get the name
	        final String firstMerchantId = merchantIds.get(0);
			
			// Find and load merchant
	        if (merchantIds.size() == 1) {
	        	showMerchantNotification(firstMerchantId, context, notificationMessage);
	        }
	        else {
	        	// The merchant is loaded from the database manager, not the merchant manager used
	        	// for products.
	        	RBPApplication.getInstance().getDatabaseManager().merchant(firstMerchantId, new RBSBaseManager.Listener<RBSMerchant>() {

					@Override
					public void onFailure(RennozoException e) {
						
						// Failure is only logged and no notification is posted.
						RennozoLog.w("RBPNotificationSender", "showMultipleMerchantNotification", "failed to get merchant");
					}

					@Override
					public void onSuccess(RBSMerchant merchant) {

			            // Copies the full id list, including the first merchant, for the merchant
			            // list screen.
			            ArrayList<String> merchantIdsArrayList = new ArrayList<String>();
						merchantIdsArrayList.addAll(merchantIds);
						
						// Prepare intent which is triggered if the
				        // notification is selected
				        PackageManager pm = context.getPackageManager();
			            // isLocationNotification reaches the list screen as well as choosing the
			            // message below.
			            Intent notificationIntent = RBPMerchantListActivity.createStartActivityIntent(context, merchantIdsArrayList, isLocationNotification);

			            // Get app name and icon
			            CharSequence notificationTitle = "";
			            int notificationIcon = android.R.drawable.sym_def_app_icon;
			            try {
			                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			                notificationTitle = pm.getApplicationLabel(ai);
			                notificationIcon = ai.icon;
			            } catch (PackageManager.NameNotFoundException e) {
			            }

			            try {
				            // Prepare intent which is triggered if the
				            // notification is selected
				            PendingIntent intent =
				                PendingIntent.getActivity(context.getApplicationContext(), 0,
				                        notificationIntent,
				                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				            // Special logic for location notifications
				            String message = notificationMessage;
				            // For location notifications the supplied message is replaced.
				            // Example: ids ["12","40","77"] whose first merchant is named "Cafe"
				            // format multipleMerchantLocationMessage with "Cafe" and 2, the count
				            // of the other merchants.
				            if (isLocationNotification) {
					            Resources res = context.getResources();
					            message = res.getString(R.string.multipleMerchantLocationMessage, merchant.getName(), merchantIds.size()-1);
				            }
					        showNotification(context, intent, notificationIcon, notificationTitle, message);
		            
				        } catch (Exception ex) {
				        	
							// Any exception while building or posting, such as a failed format, is
							// logged and swallowed.
							RennozoLog.w("RBPNotificationSender", "showMultipleMerchantNotification", "failed");
				        	
				        }
						
					}
    			});
	        }
		}
	}

	/**
	 * Loads the merchant from the database manager and posts only if it was found; a null result
	 * or a failure posts nothing.
	 */
	public static void showMerchantNotification(String merchantId, final Context context, final String notificationMessage) {
		
		// Find and load merchant
		RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {

			@Override
			public void onSuccess(RBSMerchant merchant) {
				if(merchant != null) {
					
					// Prepare intent which is triggered if the notification is selected
			        PackageManager pm = context.getPackageManager();
			        // The tap opens the screen for this merchant.
			        Intent notificationIntent = RBPMerchantActivity.createStartActivityIntent(context, merchant);

			        // Get app name and icon
			        CharSequence notificationTitle = "";
			        int notificationIcon = android.R.drawable.sym_def_app_icon;
			        try {
			            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			            notificationTitle = pm.getApplicationLabel(ai);
			            notificationIcon = ai.icon;
			        } catch (PackageManager.NameNotFoundException e) {
			        }

			        // Exceptions from the pending intent, the cashback text, formatting or posting
			        // are logged below instead of escaping the callback.
			        try {
			            // Prepare intent which is triggered if the
			            // notification is selected
			            PendingIntent intent =
			                PendingIntent.getActivity(context.getApplicationContext(), 0,
			                        notificationIntent,
			                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			            String message = notificationMessage;
			            // A null message is replaced by generated text; a non-null message, even
			            // an empty one, is kept as given.
			            if(notificationMessage == null) {
			            	String cashbackMessage = RBPTextUtil.cashbackMessage(context, merchant);
				            Resources res = context.getResources();
				            // The cashback text is the first format argument and the merchant name
				            // the second, so a merchant "Cafe" fills the second slot of
				            // singleMerchantLocationMessage.
				            message = res.getString(R.string.singleMerchantLocationMessage, cashbackMessage, merchant.getName());
			            }
			            showNotification(context, intent, notificationIcon, notificationTitle, message);
		            
			        } catch (Exception ex) {
			        	
						RennozoLog.w("RBPNotificationSender", "showMerchantNotification", "failed");
			        	
			        }

				}
			}

			@Override
			public void onFailure(RennozoException ex) {

			}
        });
	}

	/**
	 * Builds the notification and posts it through the platform notification service. The same
	 * text serves as the ticker, the collapsed content and the expanded big-text view.
	 */
	private static void showNotification(Context context, PendingIntent intent, int notificationIcon,
			CharSequence notificationTitle, CharSequence notificationMessage) {
		
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The default notification sound plays, and the timestamp is the moment of posting.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(notificationIcon)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setTicker(notificationMessage)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage).setBigContentTitle(notificationTitle))
                .setContentIntent(intent);

        // Send the notification.
        Notification n = buildNotification(builder);
        // Auto-cancel removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
         
        // The fixed id 0 makes each call replace the previous notification from this class rather
        // than stacking.
        notificationManager.notify(0, n);
	}
	/**
	 * getNotification() is used below Jelly Bean (API 16) and build() from then on; the annotation
	 * silences lint's API-level check for this method.
	 */
	@SuppressLint("NewApi")
	private static Notification buildNotification(NotificationCompat.Builder builder) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN? builder.getNotification() : builder.build();
	}
}
