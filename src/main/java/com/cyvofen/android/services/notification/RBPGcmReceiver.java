/*
 * Receives push broadcasts, logs their extras, and routes them by action and by the "t" extra.
 * Registration broadcasts go straight to the Mixpanel GCMReceiver superclass. Message broadcasts
 * are handled here only when the store manager reports push as enabled, and they never reach the
 * superclass. Each handler reads the "mp_message" extra and drops the push if it is null. It may
 * then parse a JSON array of ids from a type-specific extra, and it hands the result to
 * RBPNotificationSender, which posts the actual notification.
 */
package com.cyvofen.android.services.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mixpanel.android.mpmetrics.GCMReceiver;
import com.cyvofen.android.RBPApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends the Mixpanel receiver so registration handling is inherited while message display is
 * replaced by the handlers below.
 */
public class RBPGcmReceiver extends GCMReceiver {

 
    @Override
    public void onReceive(Context context, Intent intent) {

        // Builds one debug line such as "t:1,m:[\"12\"],mp_message:Hi," from every extra;
        // Bundle.getString yields null for extras that are not strings, so those print as "null".
        String output = "";

        if (intent.getExtras() != null) {
            for (String key: intent.getExtras().keySet())
                output += key+":"+intent.getExtras().getString(key)+",";
        }

        Log.d(RBPGcmReceiver.class.getSimpleName(), "onReceive: "+output);

        // Read before the action is checked, so the store manager is consulted even for
        // registration broadcasts, although the flag only gates the RECEIVE branches.
        boolean pushEnabled = RBPApplication.getInstance().getStoreManager().isPushEnabled();

    	String action = intent.getAction();
    	if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
    		// Only registration broadcasts are passed to the superclass.
    		super.onReceive(context, intent);
    	} else if (pushEnabled && "com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.hasExtra("t") && "1".equals(intent.getStringExtra("t"))){
    		handleMerchantNotificationIntent(context, intent);
    	} else if (pushEnabled && "com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.hasExtra("t") && "2".equals(intent.getStringExtra("t"))){
    		handleOfferNotificationIntent(context, intent);
    	} else if (pushEnabled && "com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.hasExtra("t") && "3".equals(intent.getStringExtra("t"))){
    		handleProductNotificationIntent(context, intent);
    	} else if (pushEnabled && "com.google.android.c2dm.intent.RECEIVE".equals(action) && intent.hasExtra("t") && "4".equals(intent.getStringExtra("t"))){
    		handleWebNotificationIntent(context, intent);
    	} else if (pushEnabled && "com.google.android.c2dm.intent.RECEIVE".equals(action)){
    		handleGenericNotificationIntent(context, intent);
    	}
    }

    /**
     * Opens the app's launch screen with the message text.
     */
    private void handleGenericNotificationIntent(Context context, Intent intent) {
    	
        // get the message
        String mpMessage = intent.getExtras().getString("mp_message");
        
        if (mpMessage != null) {

    		Log.d(RBPGcmReceiver.class.getSimpleName(), "MP GCM notification received: "+mpMessage);
    		
    		// Post a generic notification
            RBPNotificationSender.showGenericNotification(context, mpMessage);
        }
	}

	/**
	 * Like every handler, posts nothing when mp_message is absent, even if a url is present.
	 */
	private void handleWebNotificationIntent(Context context, Intent intent) {
    	
        // get the message
        String mpMessage = intent.getExtras().getString("mp_message");
        
        if (mpMessage != null) {

    		Log.d(RBPGcmReceiver.class.getSimpleName(), "MP GCM notification received: "+mpMessage);
    		
    		// Post a notification that opens a web page
    		String url = intent.getStringExtra("u");
    		// The "u" extra is the page to open and "c" the screen title; either may be null and
    		// is passed on unchanged.
    		String title = intent.getStringExtra("c");
            RBPNotificationSender.showWebNotification(context, mpMessage, title, url);
        }
	}

	/**
	 * The "m" extra holds a JSON array of merchant ids, for example ["12","40"].
	 */
	private void handleMerchantNotificationIntent(Context context, Intent intent) {
		
        // get the merchant list
        String mpMessage = intent.getExtras().getString("mp_message");
        
        if (mpMessage != null) {

    		Log.d(RBPGcmReceiver.class.getSimpleName(), "MP GCM notification received: "+mpMessage);

            // Parse the merchants into a list
            String merchantsString = intent.getStringExtra("m");
            // An absent or empty "m" extra posts nothing, even though a message was present.
            if (merchantsString != null && merchantsString.length() != 0) {
	        	List<String> merchantIds = new ArrayList<String>();
	            try {
	                JSONArray jsonMerchantArray = new JSONArray(merchantsString);
	                for (int i = 0; i < jsonMerchantArray.length(); i++) {
	                	String merchantId = jsonMerchantArray.getString(i);
	                    if (merchantId != null) {
	                    	merchantIds.add(merchantId);
	                    }
	                }
	            } catch (JSONException e) {
	                // Malformed JSON abandons the whole push rather than posting a partial list.
	                return;
	            }
	            
	            // Exactly one id opens that merchant directly. Any other count, including zero
	            // from "[]", goes to the multiple-merchant path, which posts nothing for an empty
	            // list. Pushes never mark it as a location notification.
	            if (merchantIds.size() == 1) {
	            	// Post a notification for single merchant
	                RBPNotificationSender.showMerchantNotification(merchantIds.get(0), context, mpMessage);
	            }
	            else {
	        		// Post a notification for multiple merchants
	                RBPNotificationSender.showMultipleMerchantNotification(merchantIds, context, false, mpMessage);
	            }
            }
        }
	}
    
    /**
     * Same parsing as the merchant handler, reading ids from "o". Offers always use the list
     * screen, even for a single id, and an empty array posts nothing.
     */
    private void handleOfferNotificationIntent(Context context, Intent intent) {
        // get the offer list
        String mpMessage = intent.getExtras().getString("mp_message");
        
        if (mpMessage != null) {

    		Log.d(RBPGcmReceiver.class.getSimpleName(), "MP GCM notification received: "+mpMessage);

            // Parse the offers into a list
            String offersString = intent.getStringExtra("o");
            if (offersString != null && offersString.length() != 0) {
	        	List<String> offerIds = new ArrayList<String>();
	            try {
	                JSONArray jsonOfferArray = new JSONArray(offersString);
	                for (int i = 0; i < jsonOfferArray.length(); i++) {
	                	String offerId = jsonOfferArray.getString(i);
	                    if (offerId != null) {
	                    	offerIds.add(offerId);
	                    }
	                }
	            } catch (JSONException e) {
	                return;
	            }
	            
            	// Post a notification for a list of offers
                RBPNotificationSender.showMultipleOffersNotification(offerIds, context, mpMessage);
            }
        }
    }	

    /**
     * Reads product ids from "p". One id loads that product and opens its comparison screen; any
     * other count goes to the product list, which ignores an empty list.
     */
    private void handleProductNotificationIntent(Context context, Intent intent) {
        // get the product list
        String mpMessage = intent.getExtras().getString("mp_message");
        
        if (mpMessage != null) {

    		Log.d(RBPGcmReceiver.class.getSimpleName(), "MP GCM notification received: "+mpMessage);

            // Parse the products into a list
            String productsString = intent.getStringExtra("p");
            if (productsString != null && productsString.length() != 0) {
	        	List<String> productIds = new ArrayList<String>();
	            try {
	                JSONArray jsonProductArray = new JSONArray(productsString);
	                for (int i = 0; i < jsonProductArray.length(); i++) {
	                	String productId = jsonProductArray.getString(i);
	                    if (productId != null) {
	                    	productIds.add(productId);
	                    }
	                }
	            } catch (JSONException e) {
	                return;
	            }
	            
	            if (productIds.size() == 1) {
	            	// Post a notification for single product
	                RBPNotificationSender.showProductNotification(productIds.get(0), context, mpMessage);
	            }
	            else {
	        		// Post a notification for multiple products
	                RBPNotificationSender.showMultipleProductNotification(productIds, context, mpMessage);
	            }
            }
        }
    }	

}
