/*
 * Acts as the process-wide Application. On start it loads manifest meta-data, sets up Mixpanel and
 * push registration, and obtains an application token. Once the token arrives it runs a throttled
 * update check, which ends by starting the location service. The SDK managers are built lazily
 * behind one shared init lock, and the session, user and merchant managers depend on the HTTP,
 * store and database managers. A static instance lets other code reach these managers and the
 * support links, which prefer stored configuration and fall back to string resources.
 */
package com.cyvofen.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.rennozo.android.tracker.RennozoFlurryTracker;
import com.rennozo.android.tracker.RennozoTracker;
import com.rennozo.android.ui.RennozoBaseApplication;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.store.RBSDatabaseManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSUserManager;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.RBPGlobals;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each manager; the getters fill these fields lazily and test them for null
 * outside the lock.
 */
public class RBPApplication extends RennozoBaseApplication {

    private static final String TAG = RBPApplication.class.getSimpleName();

    /**
     * Assigned at the start of onCreate and stays null until then.
     */
    private static RBPApplication instance;

    private RBSStoreManager storeManager;
    
    private RBSDatabaseManager databaseManager;

    private RBSHttpManager httpManager;

	private RBSSessionManager sessionManager;

    private RBSUserManager userManager;
    
    private RBSMerchantManager merchantManager;

    /**
     * Plain flag without synchronization; in this class only the getter and setter above touch it.
     */
    private boolean loadingScreenShown = false;

    public boolean isLoadingScreenShown() {
        return loadingScreenShown;
    }

    public void setLoadingScreenShown(boolean loadingScreenShown) {
        this.loadingScreenShown = loadingScreenShown;
    }

    /**
     * Guards checkForUpdates against overlapping runs. It is read and written only inside
     * synchronized (this) blocks, and each branch of checkForUpdates sets it back to false, either
     * directly or from the listener callbacks.
     */
    private boolean checkingForUpdates = false;

    /**
     * Time the last update request was sent; while it is less than two hours old, checkForUpdates
     * sends nothing.
     */
    private Calendar lastUpdatesTimestamp = null;

    /**
     * Filled from the manifest in onCreate; if the package lookup fails, startup fails with it.
     */
    private Bundle metaData;

    private MixpanelAPI mixpanel;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so getInstance works for any code reached from the rest of onCreate.
        RBPApplication.instance = this;
        
        // Load application meta-data
        try {
            PackageManager packageManager = this.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            this.metaData = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            String message = "Failed to load application meta-data";
            RennozoLog.e(TAG, "onCreate", message, e);
            throw new RuntimeException(message);
        }

        // Created before push registration, because that reads the client's distinct id and people
        // API.
        this.mixpanel = MixpanelAPI.getInstance(this, getMixPanelToken());
        this.registerForPushNotifications();
        
        // The update check runs only after an application token has been obtained; on failure
        // nothing is retried here.
        getSessionManager().applicationToken(new RBSBaseManager.Listener<Void>() {

			@Override
			public void onSuccess(Void object) {
                // Forces a configuration refresh, but the two-hour throttle inside checkForUpdates
                // still applies.
                checkForUpdates(true);
			}

			@Override
			public void onFailure(RennozoException exception) {	
			}
        	
        });
        
        this.getTracker();
        // The session brackets the single launch event logged through the tracker.
        FlurryAgent.onStartSession(this, "RBPApplication");
        getTracker().logEvent(this, RBPGlobals.RBS_TRACKER_LAUNCHED);
        FlurryAgent.onEndSession(this);
    }


    /**
     * Runs at most one check at a time: a call made while another is pending returns at once.
     * Example: with a last request at 10:00 and a call at 11:30, the cutoff is 09:30; 10:00 is
     * after it, so nothing is sent. Otherwise the database is refreshed when its stored timestamp
     * is missing or at least 24 hours old. A request goes out when a refresh is due or
     * forceUpdateConfig is true.
     */
    public void checkForUpdates(boolean forceUpdateConfig) {
        synchronized (this) {
            if (checkingForUpdates) {
                return;
            } else {
                checkingForUpdates = true;
            }
        }

        // The referral code is applied only when a user token is stored.
        if (getStoreManager().getUserToken() != null) {
            // Apply a referral code if needed!
            applyReferralCodeIfNeeded();
        }

        Calendar checkTimestamp = Calendar.getInstance();
        checkTimestamp.add(Calendar.HOUR, -2);

        // Proceeds only if no request has been sent yet or the last one is at least two hours old.
        if ((lastUpdatesTimestamp == null) || !lastUpdatesTimestamp.after(checkTimestamp)) {
            final Calendar updateTimestamp = getStoreManager().getDatabaseUpdateTimestamp();

            checkTimestamp = Calendar.getInstance();
            checkTimestamp.add(Calendar.HOUR, -24);

            boolean updateDatabase = false;
            if ((updateTimestamp == null) || !updateTimestamp.after(checkTimestamp)) {
                updateDatabase = true;
            }
            // With no stored timestamp the database is deleted, so the refresh starts from empty.
            if (updateTimestamp == null) {
            	//make sure database is truncated
            	getDatabaseManager().deleteDatabase();
            	updateDatabase = true;
            }

            if (forceUpdateConfig || updateDatabase) {
                final boolean updateDatabaseFinal = updateDatabase;
                // Stamped before the request, so a failed request also counts toward the two-hour
                // throttle.
                lastUpdatesTimestamp = Calendar.getInstance();

                RennozoLog.d(TAG, "checkForUpdates", "making manager updates call");
                if (updateDatabase) {
                    RennozoLog.d(TAG, "checkForUpdates", "updating database");
                }
                // Passes the previous database timestamp, which may be null, together with whether
                // a database refresh is wanted.
                getSessionManager().checkForUpdates(updateTimestamp, updateDatabaseFinal, new RBSBaseManager.Listener <Void> () {

					@Override
					public void onSuccess(Void object) {
						// Only a successful refresh advances the stored database timestamp; after
						// a failure the old value stays, so the 24-hour test still fires next
						// time.
						if (updateDatabaseFinal) {
		                    getStoreManager().setDatabaseUpdateTimestamp();
		                }

		                startLocationService();

                        checkForUpdatesComplete();
					}

					@Override
					public void onFailure(RennozoException e) {
						// The location service is started whether or not the update succeeded.
						startLocationService();

                        checkForUpdatesComplete();
					}
                	
                });
            } else {
                // Nothing is sent, so no callback will run; the guard is released here instead.
                synchronized (this) {
                    checkingForUpdates = false;
                }
            }
        } else {
            synchronized (this) {
                checkingForUpdates = false;
            }
        }
    }

    /**
     * Called from both asynchronous callbacks to clear the guard, so a later call can start a new
     * check.
     */
    private void checkForUpdatesComplete() {
        synchronized (this) {
            checkingForUpdates = false;
        }
    }

    /**
     * Asks the session manager for a pending referral code; when there is one, it is sent as the
     * account's referrer field.
     */
    public void applyReferralCodeIfNeeded() {
        String referrer = getSessionManager().getReferralCodeIfNeeded();

        if (referrer != null) {
            Map<String, String> updates = new HashMap<String, String>();
            updates.put("referrer", referrer);
            getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {

				@Override
				public void onSuccess(RBSAccount object) {
				}

				@Override
				public void onFailure(RennozoException exception) {
					// On failure the stored referral flag is cleared; success needs no local
					// change.
					getStoreManager().setReferralSet(false);
				}
            	
            });
        }
    }

    public void startLocationService() {
        //start location service
        try {
            // Does nothing if the service is already running, so repeated calls neither restart it
            // nor reschedule the alarm.
            if (!RBPLocationService.isRunning()) {
                startService(new Intent(this, RBPLocationService.class));

                Intent myIntent = new Intent(this, RBPLocationService.class);
                // Alarm deliveries carry this extra, unlike the plain start intent above.
                myIntent.putExtra("geolocationCommand", "wakeup");           
                
                AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
                // FLAG_CANCEL_CURRENT cancels any existing pending intent for this service with
                // request code 0, and the alarm is set against the new one.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                
                // wake up every 5 minutes
                long timeout = 5 * 60 * 1000;
                
                // The first wake-up is timeout (5 * 60 * 1000 = 300000 ms) from now, and the interval
                // is timeout too. Being inexact, the alarm may be delivered later than requested.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, timeout, pendingIntent);
            }
        } catch (Exception e) {
            // Any failure, including one from the alarm setup, is logged at debug level and
            // swallowed.
            Log.d(TAG, "could not start location service");
        }
    }

    public void stopLocationService() {
        try {
            if (RBPLocationService.isRunning()) {
                stopService(new Intent(this, RBPLocationService.class));
            }
        } catch (Exception e) {
            Log.d(TAG, "could not stop location service");
        }
    }

    public void registerForPushNotifications() {
        // Identify the user for push notifications: by account id when logged
        // in, otherwise by the Mixpanel distinct id.
        if (getStoreManager().getUserToken() == null) {
            this.registerMixpanel(this.mixpanel.getDistinctId());
        } else {
        	// The account lookup is asynchronous; if it fails, the user is not registered for push
        	// on this run.
        	getUserManager().account(new RBSBaseManager.Listener <RBSAccount> () {

				@Override
				public void onSuccess(RBSAccount object) {
					try {
                        registerMixpanel(object.getId());
                    } catch (Exception ex) {
                        RennozoLog.e(TAG, "onCreate", "Failed to register for push", ex);
                    }
                }

                @Override
                public void onFailure(RennozoException exception) {
                }
                
        	});
        }
    }

    /**
     * Identifies the person first, then enables push with the sender id, then flushes so queued
     * updates are sent now.
     */
    private void registerMixpanel(String id) {
        MixpanelAPI.People people = this.mixpanel.getPeople();
        people.identify(id);
        people.initPushHandling(this.getGcmSenderId());
        this.flushMixpanel();
    }

    /**
     * Null-checked because a caller may reach it before onCreate has created the client.
     */
    public void flushMixpanel() {
        if (this.mixpanel != null) {
            this.mixpanel.flush();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static RBPApplication getInstance() {
        return RBPApplication.instance;
    }

    public RBSStoreManager getStoreManager() {
        return getStoreManager(true);
    }

    /**
     * With create set to false this only returns the cached manager, which may be null; creation
     * happens under the shared init lock.
     */
    public RBSStoreManager getStoreManager(boolean create) {
        if (create && (this.storeManager == null)) {
            this.getInitLock().lock();
            try {
                this.storeManager = new RBSStoreManager(this);
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.storeManager;
    }
    
    public RBSDatabaseManager getDatabaseManager() {
        return getDatabaseManager(true);
    }

    public RBSDatabaseManager getDatabaseManager(boolean create) {
        if (create && (this.databaseManager == null)) {
            this.getInitLock().lock();
            try {
                this.databaseManager = new RBSDatabaseManager(this.getErrorManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.databaseManager;
    }

    public RBSHttpManager getHttpManager() {
        return getHttpManager(true);
    }

    public RBSHttpManager getHttpManager(boolean create) {
        if (create && (this.httpManager == null)) {
            this.getInitLock().lock();
            try {
                // Builds the store manager first if needed, since the HTTP manager takes it as a
                // dependency.
                this.httpManager = new RBSHttpManager(this, this.getBaseUrl(), this.getBaseDbUrl(), this.getErrorManager(), this.getStoreManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.httpManager;
    }
    
    public RBSSessionManager getSessionManager() {
        return getSessionManager(true);
    }

	public RBSSessionManager getSessionManager(boolean create) {
        if (create && (this.sessionManager == null)) {
            this.getInitLock().lock();
            try {
                // Calls the HTTP, store and database getters while holding the init lock, and they
                // lock it again, so the lock must let the same thread re-enter.
                this.sessionManager = new RBSSessionManager(this, this.getHttpManager(), this.getStoreManager(), this.getDatabaseManager(), this.getErrorManager(), this.getClientId(), this.getClientSecret());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.sessionManager;
    }

    public RBSUserManager getUserManager() {
        return getUserManager(true);
    }

    public RBSUserManager getUserManager(boolean create) {
        if (create && (this.userManager == null)) {
            this.getInitLock().lock();
            try {
                this.userManager = new RBSUserManager(this, this.getHttpManager(), this.getStoreManager(), this.getErrorManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.userManager;
    }
    
    public RBSMerchantManager getMerchantManager() {
        return getMerchantManager(true);
    }

    public RBSMerchantManager getMerchantManager(boolean create) {
        if (create && (this.merchantManager == null)) {
            this.getInitLock().lock();
            try {
                this.merchantManager = new RBSMerchantManager(this, this.getHttpManager(), this.getStoreManager(), this.getErrorManager());
            } finally {
                this.getInitLock().unlock();
            }
        }
        return this.merchantManager;
    }

    /**
     * Server base URL from resources; read when the HTTP manager is first built.
     */
    public String getBaseUrl() {
        return getString(R.string.rbs_url);
    }

    public String getBaseDbUrl() {
    	return getString(R.string.rbs_dburl);
    }
    
    public String getClientId() {
        return getString(R.string.rbp_client_id);
    }

    public String getClientSecret() {
        return getString(R.string.rbp_client_secret);
    }

    public String getMixPanelToken() {
        return getString(R.string.rbp_mixpanel_token);
    }

    public String getGcmSenderId() {
        return getString(R.string.rbp_gcm_sender_id);
    }

    public String getFacebookId() {
        return getString(R.string.rbs_facebook_app_id);
    }
    
    /**
     * The configuration value wins when present; if the stored configuration or its phone is null,
     * the string resource is used. The support and legal URL getters below follow the same rule.
     */
    public String getSupportPhone() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getContactPhone() != null) {
    		return config.getContactPhone();
    	}
    	return getString(R.string.supportPhone);
    }
    
    public String getSupportEmail() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getContactEmail() != null) {
    		return config.getContactEmail();
    	}
    	return getString(R.string.supportEmail);
    }
    
    public String getSupportUrl() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getContactUrl() != null) {
    		return config.getContactUrl();
    	}
    	return getString(R.string.supportUrl);
    }
    
    public String getPrivacyUrl() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getPrivacyUrl() != null) {
    		return config.getPrivacyUrl();
    	}
    	return getString(R.string.privacyUrl);
    }
    
    public String getTermsUrl() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getTermsConditionsUrl() != null) {
    		return config.getTermsConditionsUrl();
    	}
    	return getString(R.string.termsUrl);
    }
    
    public String getReferTermsUrl() {
    	RBSConfiguration config = getStoreManager().getConfiguration();
    	if (config != null && config.getReferConditionsUrl() != null) {
    		return config.getReferConditionsUrl();
    	}
    	return getString(R.string.referTermsUrl);
    }

	/**
	 * Supplies the tracker to the base class, built from the resource API key and the installed
	 * version name.
	 */
	@Override
	protected RennozoTracker buildTracker() {
		return new RennozoFlurryTracker(getString(R.string.rbs_flurry_api_key), getAppVersionName());
	}

	/**
	 * If the package lookup throws, the exception is swallowed and the initial value is returned.
	 */
	private String getAppVersionName() {
		String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

		return version;
	}
}
