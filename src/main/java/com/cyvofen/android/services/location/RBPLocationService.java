/*
 * Tracks the device's position and decides when to notify about nearby merchants, using three
 * nested circles. The first fix becomes the centre of a user region, and area regions are then
 * fetched for that circle. The area region that contains the device becomes current, and its
 * merchants are fetched and tested for entry. Fixes arrive either as intents carrying the fused
 * provider's location extra, through the PendingIntent registered once the API client connects, or
 * as the "locationUpdate" command. All callbacks share state in instance fields, and each change
 * is announced by a GeofenceUpdate broadcast that bound clients answer by reading the getters.
 */
package com.cyvofen.android.services.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.merchant.RBSPlace;
import com.cyvofen.android.sdk.managers.merchant.RBSRegion;
import com.cyvofen.android.services.notification.RBPNotificationSender;
import com.cyvofen.android.ui.RBPGlobals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RBPLocationService extends Service implements LocationListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "RBPLocationService";

    /**
     * Static so callers can check it without binding; it is set on creation and cleared on
     * destruction.
     */
    private static boolean running = false;

    /**
     * Hands bound clients this instance, so they can call the getters and getLogs directly.
     */
    IBinder mBinder = new LocalBinder();

    private LocationRequest mLocationRequest;
    private Boolean servicesAvailable = false;

    private GoogleApiClient mLocationClient;
    /**
     * Prevents connect() from being called again while a connection attempt is outstanding. It is
     * set before each connect and cleared on suspension, failure and destruction.
     */
    private boolean mInProgress;
    /**
     * Targets this service itself, so each fused update arrives through onStartCommand as an
     * intent carrying the location extra.
     */
    private PendingIntent mLocationIntent;

    private Geofence userRegion;
    private CircleOptions userRegionCircle;

    /**
     * False until the first fix has built the user region. While it is false, a new fix rebuilds
     * the user region and refetches area regions instead of running the nested checks.
     */
    private boolean geofencingStarted = false;

    /**
     * Last known fix; every distance check measures from it.
     */
    private Location location = null;

    /**
     * Monitor objects guarding writes to areaRegions and merchants, which are replaced from
     * network callbacks.
     */
    private final String areaRegionLock = "areaRegionLock";
    private List<RBSRegion> areaRegions = null;
    private RBSRegion currentRegion = null;

    private final String merchantsLock = "merchantsLock";
    private List<RBSPlace> merchants = null;
    /**
     * Ids of merchants already notified, most recent first. The list is capped at 150 entries and
     * cleared once it is older than twelve hours.
     */
    private List<String> merchantsViewed = new ArrayList<>();
    private Calendar merchantsViewListCreated = null;

    /**
     * In-memory debug log; addLog persists it to the store in full so that getLogs can return it.
     */
    private LinkedList<String> logs = new LinkedList<>();

    public static boolean isRunning() {
        return running;
    }

    private void addLog(String log) {
        Log.d(TAG, log);
        logs.add(log);
        // The whole list is written each time, so the stored copy always mirrors the in-memory
        // one.
        RBPApplication.getInstance().getStoreManager().setLogs(logs);
    }

    private void logError(String errorSource) {
        Map<Object, Object> params = new HashMap<>();
        params.put("error", errorSource);
        // Reports every failure as the same tracker event, with the failing step stored under the
        // "error" key.
        RBPApplication.getInstance().getTracker().logEventWithParams(this, RBPGlobals.RBS_TRACKER_LOCATIONERROR, params);
    }

    public RBPLocationService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        addLog("onCreate");
        FlurryAgent.onStartSession(this, "RBPLocationService");

        try {
            running = true;

            RBSConfiguration config = RBPApplication.getInstance().getStoreManager().getConfiguration();
            // Without geolocation settings, the request, the PendingIntent and the client stay
            // null and servicesAvailable stays false, so later start commands never try to
            // connect.
            if (config != null && config.getGeolocation() != null) {

                Intent intent = new Intent(this, RBPLocationService.class);

                // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code, so
                // only this newly created one delivers updates.
                mLocationIntent = PendingIntent.getService(this, RBPGlobals.REQUEST_CODE_LOCATION, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                mInProgress = false;
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                // Balanced accuracy, a 60 s interval, a 15 s fastest interval and a 50 m minimum
                // displacement: at most one fix every 15 s, and only after the device has moved 50
                // m.
                long interval = 60 * 1000;
                long fastestInterval = 15 * 1000;
                long smallestDisplacement = 50;

                mLocationRequest.setInterval(interval);
                mLocationRequest.setFastestInterval(fastestInterval);
                mLocationRequest.setSmallestDisplacement(smallestDisplacement);

                // Assigned only here, so this one check gates connecting for the whole life of
                // this instance.
                servicesAvailable = servicesConnected();

                // Built but not connected. connect() is issued from onStartCommand, and
                // onConnected then registers for updates.
                mLocationClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

            } else {
                addLog("onCreate: geolocation settings not available");
            }

        } catch (Exception e) {
            logError("onCreate");
            addLog("onCreate: exception " + e.toString());
        }
    }

    private boolean servicesConnected() {
        boolean result = false;
        // Any result other than SUCCESS counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            addLog("servicesConnected: connected");
            result = true;
        } else {
            logError("servicesConnected");
            addLog("servicesConnected: services not available");
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        addLog("onStartCommand");

        try {
            super.onStartCommand(intent, flags, startId);

            // Handles three kinds of start: an explicit command; a raw fused-location intent from
            // mLocationIntent; or a plain start, including the null intent of a sticky restart,
            // which only makes sure the client is connecting.
            if (intent != null && intent.hasExtra("geolocationCommand")) {
                String command = intent.getStringExtra("geolocationCommand");
                addLog("command: " + command);

                Location loc = intent.getParcelableExtra("location");
                // A command without a location extra keeps the previously stored fix.
                if (loc != null) this.location = loc;

                if (command.equals("wakeup")) {
                    // restart the flurry session
                    FlurryAgent.onEndSession(this);
                    FlurryAgent.onStartSession(this, "RBPLocationService");

                    // With a client, continue unless it is still connecting; without one, continue
                    // only if Play services were available at creation.
                    if (mLocationClient != null ? !mLocationClient.isConnecting() : servicesAvailable) {
                        // Before the first fix, make sure the client exists and is connected.
                        // onConnected then registers for updates, or registration happens at once
                        // if the client is already connected.
                        if (!geofencingStarted) {
                            addLog("wakeup requestNewLocation");

                            setUpLocationClientIfNeeded();
                            if (!mLocationClient.isConnected()) {
                                mInProgress = true;
                                mLocationClient.connect();
                            } else {
                                requestNewLocation();
                            }

                        } else if (areaRegions == null || areaRegions.size() == 0) {
                            addLog("wakeup refreshingRegions");
                            // Geofencing has started but no area regions were ever obtained.
                            // Clearing the flag makes the next fix rebuild the user region and
                            // fetch the regions again.
                            geofencingStarted = false;
                            requestNewLocation();
                        }
                    }

                } else if (command.equals("locationUpdate")) {
                    // Treats the relayed update as if the fused provider had called the listener
                    // directly, using the stored fix.
                    onLocationChanged(location);
                }

            } else if (intent != null && intent.hasExtra("com.google.android.location.LOCATION")) {
                addLog("command: location");

                Location loc = intent.getParcelableExtra("com.google.android.location.LOCATION");
                if (loc != null) this.location = loc;

                onLocationChanged(location);

            } else if (servicesAvailable) {
                // Connects only when no client is connected and no attempt is pending. The inner
                // test repeats the check on the freshly built client so that connect() is not
                // called twice.
                if ((mLocationClient == null || !mLocationClient.isConnected()) && !mInProgress) {
                    setUpLocationClientIfNeeded();

                    if (!mLocationClient.isConnected() && !mLocationClient.isConnecting() && !mInProgress) {
                        mInProgress = true;
                        mLocationClient.connect();
                    }
                }
            }
        } catch (Exception e) {
            logError("onStartCommand");
            addLog("onStartCommand: exception " + e.toString());
        }

        // Sticky, so after the service is killed the system recreates it and calls onStartCommand
        // with a null intent, which takes the plain-start branch.
        return START_STICKY;
    }

    /**
     * Creates the client lazily, which is needed after onConnectionSuspended has dropped the
     * previous one.
     */
    private void setUpLocationClientIfNeeded()
    {
        if(mLocationClient == null)
        {
            mLocationClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        addLog("onDestroy");

        running = false;
        mInProgress = false;

        // Unregisters the PendingIntent so that fused updates stop restarting this service once it
        // is destroyed.
        if (servicesAvailable && mLocationClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mLocationIntent);
            mLocationClient.disconnect();
            mLocationClient = null;
        }

        FlurryAgent.onEndSession(this);

        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public RBPLocationService getService() {
            return RBPLocationService.this;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        addLog("onConnected");

        // Every connection or reconnection registers the update request again.
        requestNewLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        addLog("onConnectionSuspended");

        // Dropping the client makes the next start build a fresh one through
        // setUpLocationClientIfNeeded.
        mInProgress = false;
        mLocationClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logError("onConnectionFailed");
        addLog("onConnectionFailed: " + connectionResult.getErrorCode());

        // Clearing the flag lets a later start command try to connect again.
        mInProgress = false;
    }

    /**
     * Registers mLocationRequest so that fixes are delivered to mLocationIntent. Any exception is
     * logged and swallowed, so callers never see a failure.
     */
    public void requestNewLocation() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);

            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, mLocationIntent);
        } catch (Exception e) {
            logError("requestNewLocation");
            addLog("requestNewLocation failed: " + e.toString());
        }
    }

    /**
     * Buckets accuracy by strict upper bounds for tracking: 8 m gives "10", exactly 10 m gives
     * "20", 35 m gives "50" and 600 m gives ">500".
     */
    private String getLocationAccuracyBucket(Location location) {
        return location == null ? "null" : location.getAccuracy() < 10f ? "10" : location.getAccuracy() < 20f ? "20" : location.getAccuracy() < 50f ? "50" : location.getAccuracy() < 75f ? "75" : location.getAccuracy() < 100f ? "100" : location.getAccuracy() < 200f ? "200" : location.getAccuracy() < 500f ? "500" : ">500";
    }

    @Override
    public void onLocationChanged(Location location) {
        addLog("onLocationChanged: " + location.getLatitude() + "," + location.getLongitude() + " accuracy: " + location.getAccuracy());

        Map<Object, Object> params = new HashMap<>();
        params.put("accuracy", getLocationAccuracyBucket(location));
        RBPApplication.getInstance().getTracker().logEventWithParams(this, RBPGlobals.RBS_TRACKER_LOCATIONCHANGED, params);

        // Stored before branching, because every check below reads this.location rather than the
        // parameter.
        this.location = location;

        // Once the user region exists, each fix runs the nested region checks; otherwise this fix
        // becomes the region's centre.
        if (geofencingStarted) {
            onLocationUpdated();
        } else {
            try {
                // The user region is a circle centred on this fix with the configured radius, 5000
                // m by default.
                float regionRadius = getRegionRadius();

                addLog("onLocationChanged: setting up user region with radius " + regionRadius);

                userRegionCircle = new CircleOptions().center(new LatLng(location.getLatitude(), location
                        .getLongitude())).radius(regionRadius);

                // Broadcast before fetching so that listeners see the new circle at once; the
                // regions arrive later through the network callback.
                broadcastGeofenceUpdate();

                // Set before the fetch so that fixes arriving in the meantime go to
                // onLocationUpdated instead of creating another circle.
                geofencingStarted = true;

                getRegionsForUserRegion(userRegionCircle);
            } catch (Exception e) {
                logError("onLocationChanged");
                addLog("onLocationChanged: could not setup user region");
            }
        }
    }

    /**
     * Reads the configured radius on every call. If any link in the configuration chain is
     * missing, the call throws and the 5000 m default is kept.
     */
    private float getRegionRadius() {
        float regionRadius = 5000;
        try {
            regionRadius = (float)RBPApplication.getInstance().getStoreManager().getConfiguration().getGeolocation().getRegionRadius();
        } catch(Exception e) {
        }

        return regionRadius;
    }

    /**
     * Works from the outer circle inward. Leaving the user region rebuilds everything. Leaving the
     * area region clears the merchants and picks a new area region from the cached list. Otherwise
     * the merchants are fetched once and then tested on every fix.
     */
    private void onLocationUpdated() {
        addLog("onLocationUpdated");

        if (!checkForUserRegionExit()) {

            if (currentRegion != null) {
                if (!checkForAreaRegionExit()) {
                    if (merchants == null) {
                        monitorPlacesForAreaRegion(currentRegion);
                    } else {
                        checkForMerchantEntry(merchants);
                    }
                } else {
                    synchronized (merchantsLock) {
                        // Drops the old region's merchants so that none of them are tested against
                        // the next region.
                        merchants = null;
                    }

                    checkForAreaRegionEntry(areaRegions);
                }
            } else if (areaRegions == null || areaRegions.size() == 0) {
                // No area region is current and none are cached, so regions are fetched again for
                // the existing user region.
                getRegionsForUserRegion(userRegionCircle);
            } else {
                // Regions are cached but the device was in none of them, so they are tested again
                // with the new fix.
                checkForAreaRegionEntry(areaRegions);
            }
        }
    }

    /**
     * Notifies for the first place closer than the place radius (default 100 m) plus the fix
     * accuracy capped at 100 m. With a radius of 100 and an accuracy of 30 the limit is 130 m;
     * with an accuracy of 250 it is 200 m. Only one place triggers per call, and
     * generateNotification filters out repeats.
     */
    private void checkForMerchantEntry(List<RBSPlace> places) {
        addLog("checkForMerchantEntry");

        if (places != null) {
            for (RBSPlace place : places) {
                float[] results = new float[1];
                double radius = 100;

                try {
                    radius = RBPApplication.getInstance().getStoreManager().getConfiguration().getGeolocation().getPlaceRadius();
                } catch (Exception e) {
                }

                try {
                    Location.distanceBetween(place.getLatitude(), place.getLongitude(),
                            location.getLatitude(), location.getLongitude(), results);

                    if (results[0] < (radius + Math.min(100, location.getAccuracy()))) {
                        addLog("checkForMerchantEntry: entered merchant");

                        generateNotification(place.getMerchantId());

                        return;
                    }
                } catch (Exception e) {
                    addLog("checkForMerchantEntry: could not find distance");
                }
            }
        } else {
            addLog("checkForMerchantEntry: no merchants");
        }
    }

    /**
     * Returns true and clears currentRegion once the fix lies farther from the region centre than
     * the region's radius. A failure in the distance calculation counts as still being inside.
     */
    boolean checkForAreaRegionExit() {
        float[] results = new float[1];
        try {
            Location.distanceBetween(currentRegion.getCenter().getLatitude(), currentRegion.getCenter().getLongitude(),
                    location.getLatitude(), location.getLongitude(), results);

            if (results[0] > currentRegion.getRadius()) {
                addLog("checkForAreaRegionExit: moved out of area region");

                currentRegion = null;

                return true;
            }
        } catch (Exception e) {
            addLog("checkForAreaRegionExit: could not find distance");
        }

        return false;
    }

    /**
     * Compares against the currently configured radius, not the radius stored in the circle. On
     * exit it clears the flag and re-enters onLocationChanged, which centres a new user region on
     * this fix and refetches the regions, so the caller must stop its own checks when this returns
     * true.
     */
    boolean checkForUserRegionExit() {
        float[] results = new float[1];
        try {
            Location.distanceBetween(userRegionCircle.getCenter().latitude, userRegionCircle.getCenter().longitude,
                    location.getLatitude(), location.getLongitude(), results);

            if (results[0] > getRegionRadius()) {
                addLog("checkForUserRegionExit: moved out of user region");

                geofencingStarted = false;

                onLocationChanged(location);

                return true;
            }
        } catch (Exception e) {
            addLog("checkForUserRegionExit: could not find distance");
        }

        return false;
    }

    private void getRegionsForUserRegion(final CircleOptions userRegion) {
        getRegionsForUserRegion(userRegion, false);
    }

    /**
     * Requests a fresh application token first when retrying, or when the stored token is missing
     * or expired. If that token request fails, the chain stops with no further retry.
     */
    private void getRegionsForUserRegion(final CircleOptions userRegion, final boolean isRetry) {
        addLog("getRegionsForUserRegion");

        RBSToken appToken = RBPApplication.getInstance().getStoreManager().getApplicationToken();

        if (isRetry || appToken == null || appToken.isExpired()) {
            RBPApplication.getInstance().getSessionManager().applicationToken(new RBSBaseManager.Listener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    getRegionsForUserRegionCompletion(userRegion, isRetry);
                }

                @Override
                public void onFailure(RennozoException exception) {
                    logError("appToken");
                    addLog("getRegionsForUserRegion getting app token failed");
                }
            });
        } else {
            getRegionsForUserRegionCompletion(userRegion, isRetry);
        }
    }

    private void getRegionsForUserRegionCompletion(final CircleOptions userRegion, final boolean isRetry) {
        addLog("getRegionsForUserRegionCompletion");

        RBSBaseManager.Listener<List<RBSRegion>> listener = new RBSBaseManager.Listener<List<RBSRegion>>() {
            @Override
            public void onSuccess(List<RBSRegion> result) {
                monitorAreaRegions(result);
            }

            @Override
            public void onFailure(RennozoException exception) {
                addLog("getRegionsForUserRegion: could not retrieve regions");

                // Allows a single retry: the first failure calls back with isRetry true, which
                // forces a new application token. A second failure only logs the error.
                if (!isRetry) {
                    getRegionsForUserRegion(userRegion, true);
                } else {
                    logError("getRegionsForUserRegionCompletion");
                }
            }
        };

        // Queries regions for the user circle's centre and radius; the result replaces areaRegions
        // through monitorAreaRegions.
        RBPApplication.getInstance().getMerchantManager().regions(userRegion.getCenter().latitude, userRegion.getCenter().longitude, userRegion.getRadius(), listener);
    }

    private void monitorAreaRegions(List<RBSRegion> regions) {
        addLog("monitorAreaRegions: entering");

        try {
            synchronized (areaRegionLock) {
                // Replaced under the lock because this runs from the network callback. A null or
                // empty result makes the next fix request the regions again.
                areaRegions = regions;
            }

            checkForAreaRegionEntry(regions);
        } catch (Exception e) {
            addLog("monitorAreaRegions: failed");
        }
    }

    /**
     * Picks the first region, in list order, whose centre is strictly closer than its radius, so
     * the earlier of two overlapping regions wins. Entering a region starts the merchant fetch for
     * it.
     */
    private void checkForAreaRegionEntry(List<RBSRegion> regions) {
        // Broadcast first so that listeners redraw the regions even when the device is in none of
        // them.
        broadcastGeofenceUpdate();

        // Cleared before the search so that a fix outside every region leaves no stale current
        // region.
        currentRegion = null;

        if (location != null) {
            for (RBSRegion region : regions) {
                float[] results = new float[1];
                try {
                    Location.distanceBetween(region.getCenter().getLatitude(), region.getCenter().getLongitude(),
                            location.getLatitude(), location.getLongitude(), results);

                    if (results[0] < region.getRadius()) {
                        currentRegion = region;
                        break;
                    }
                } catch (Exception e) {
                    addLog("monitorAreaRegions: could not find distance");
                }
            }
        }

        if (currentRegion != null) {
            addLog("monitorAreaRegions: currently in an area region");

            monitorPlacesForAreaRegion(currentRegion);
        } else {
            addLog("monitorAreaRegions: not in an area region");
        }
    }

    /**
     * Clears the merchants and then picks an area region again from the cached list.
     */
    private void onExitAreaRegion() {
        addLog("onExitAreaRegion");

        try {
            cancelMerchantRegions();

            monitorAreaRegions(areaRegions);
        } catch (Exception e) {
            addLog("onExitAreaRegion: failed");
        }
    }

    private void cancelMerchantRegions() {
        addLog("cancelMerchantRegions");

        synchronized (merchantsLock) {
            merchants = null;
        }
    }

    private void monitorPlacesForAreaRegion(RBSRegion region) {
        monitorPlacesForAreaRegion(region, false);
    }

    /**
     * Starts the user-token refresh without waiting for it and only logs its outcome. The merchant
     * fetch depends only on the application token, which is handled as in getRegionsForUserRegion.
     */
    private void monitorPlacesForAreaRegion(final RBSRegion region, final boolean isRetry) {
        addLog("monitorPlacesForAreaRegion");

        RBSToken token = RBPApplication.getInstance().getStoreManager().getUserToken();
        if (token != null && token.isExpired()) {
            addLog("monitorPlacesForAreaRegion refresh user token");

            RBPApplication.getInstance().getSessionManager().refreshToken(token, true, new RBSBaseManager.Listener<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onFailure(RennozoException exception) {
                    addLog("monitorPlacesForAreaRegion refresh user token failed");
                }
            });
        }

        token = RBPApplication.getInstance().getStoreManager().getApplicationToken();
        if (isRetry || token == null || token.isExpired()) {
            addLog("monitorPlacesForAreaRegion getting app token");

            RBPApplication.getInstance().getSessionManager().applicationToken(new RBSBaseManager.Listener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    addLog("monitorPlacesForAreaRegion getting app token ok");

                    monitorPlacesForAreaRegionCompletion(region, isRetry);
                }

                @Override
                public void onFailure(RennozoException exception) {
                    logError("appToken");
                    addLog("monitorPlacesForAreaRegion getting app token failed");
                }
            });
        } else {
            monitorPlacesForAreaRegionCompletion(region, isRetry);
        }
    }

    private void monitorPlacesForAreaRegionCompletion(final RBSRegion region, final boolean isRetry) {
        addLog("monitorPlacesForAreaRegionCompletion");

        // Fetches the merchants inside the area region's circle.
        RBPApplication.getInstance().getMerchantManager().localMerchants(region.getCenter().getLatitude(), region.getCenter().getLongitude(), region.getRadius(), new RBSBaseManager.Listener<List<RBSPlace>>() {
            @Override
            public void onSuccess(List<RBSPlace> result) {
                synchronized (merchantsLock) {
                    if (result == null) {
                        addLog("monitorPlacesForAreaRegionCompletion: places is null");
                    }

                    // Stored even when null; merchants then stays null, so the next fix in this
                    // region fetches them again.
                    merchants = result;
                }

                // Tests the new list against the current fix at once instead of waiting for the
                // next update.
                checkForMerchantEntry(merchants);

                broadcastGeofenceUpdate();
            }

            @Override
            public void onFailure(RennozoException exception) {
                addLog("monitorPlacesForAreaRegion: failed to get places");

                // Same single retry as for regions, forcing a new application token.
                if (!isRetry) {
                    addLog("monitorPlacesForAreaRegion: failed to get places");
                    monitorPlacesForAreaRegion(region, true);
                } else {
                    logError("monitorPlacesForAreaRegion");
                }
            }
        });
    }


    /**
     * Suppresses repeats and merges neighbouring merchants. A merchant already in merchantsViewed
     * is only moved to the front. A new merchant is added together with every unviewed merchant
     * within the merge distance of the current fix (minDistance, default 400 m); all of them go
     * into one notification and are marked as viewed.
     */
    private void generateNotification(String merchantId) {
        addLog("generateNotification");

        if (RBPApplication.getInstance().getStoreManager().isLocationNotificationsEnabled()) {
            try {
                /* forget the viewed merchants once the list is older than twelve hours */
                Calendar twelveHoursAgo = Calendar.getInstance();
                twelveHoursAgo.add(Calendar.HOUR, -12);
                // The timestamp starts at the first notification, so the list is cleared at the
                // first notification made more than twelve hours after that.
                if (merchantsViewListCreated == null) {
                    merchantsViewListCreated = Calendar.getInstance();
                } else if (merchantsViewListCreated.compareTo(twelveHoursAgo) < 0){
                    merchantsViewed.clear();
                    merchantsViewListCreated = Calendar.getInstance();
                }

                if (merchantsViewed.contains(merchantId)) {
                    merchantsViewed.remove(merchantId);
                    merchantsViewed.add(0, merchantId);
                } else {
                    // When the list already holds 150 ids, the oldest entry is evicted before the
                    // new one is added at the front.
                    if (merchantsViewed.size() >= 150) merchantsViewed.remove(merchantsViewed.size() - 1);
                    merchantsViewed.add(0, merchantId);

                    List<String> merchantIds = new ArrayList<>();
                    merchantIds.add(merchantId);

                    Location location = this.location;

                    if (merchants != null) {
                        double distanceToMerge = 400;
                        try {
                            distanceToMerge = RBPApplication.getInstance().getStoreManager().getConfiguration().getGeolocation().getMinDistance();
                        } catch (Exception e) {
                        }

                        for (RBSPlace place : merchants) {
                            if (!merchantsViewed.contains(place.getMerchantId())) {
                                float[] results = new float[1];
                                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                        place.getLatitude(), place.getLongitude(), results);
                                // Example: entering A, with unviewed B 250 m from the fix and C
                                // 600 m away, under the default 400 m notifies for A and B only; C
                                // stays eligible for its own notification.
                                if (results[0] < distanceToMerge && !merchantIds.contains(place.getMerchantId())) {
                                    merchantsViewed.add(0, place.getMerchantId());
                                    merchantIds.add(place.getMerchantId());
                                }
                            }
                        }
                    }

                    RBPNotificationSender.showMultipleMerchantNotification(merchantIds, this, true, null);
                }

            } catch (Exception e) {
                logError("generateNotification");
                addLog("could not send notification");
            }
        }
    }

    /**
     * Carries no extras; receivers read the new state through the bound service's getters.
     */
    private void broadcastGeofenceUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.cyvofen.android.GeofenceUpdate");
        sendBroadcast(intent);
    }

    public CircleOptions getUserRegionCircle() {
        return userRegionCircle;
    }

    public List<RBSRegion> getAreaRegions() {
        return areaRegions;
    }

    public List<RBSPlace> getMerchants() {
        return merchants;
    }

    /**
     * Replaces the in-memory log with the stored copy, so that later addLog calls append to it; a
     * missing stored value yields an empty string.
     */
    public String getLogs() {
        logs = RBPApplication.getInstance().getStoreManager().getLogs();

        if (logs == null) logs = new LinkedList<String>();

        return TextUtils.join("\n", logs);
    }
}
