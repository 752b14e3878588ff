// Stand-in for Google Play services' fused location API: hands on to the framework's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationApi";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<Object, List<android.location.LocationListener>> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        unregister(client, callbackIntent);
        LocationManager manager = getLocationManager(client);
        List<android.location.LocationListener> listeners = new ArrayList<>();
        // Unlike the fused provider, this hands straight to LocationManager: only the GPS and
        // network providers enabled at this moment are subscribed, with the request's interval and
        // displacement; priority and fastest interval play no part.
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                android.location.LocationListener listener = new IntentSender(client.getContext(), callbackIntent);
                manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), listener, Looper.getMainLooper());
                listeners.add(listener);
            }
        }
        registrations.put(callbackIntent, listeners);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        unregister(client, callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        // Nothing is ever registered under a LocationListener here, so this removes nothing.
        unregister(client, listener);
    }

    private void unregister(GoogleApiClient client, Object key) {
        List<android.location.LocationListener> listeners = registrations.remove(key);
        if (listeners != null) {
            LocationManager manager = getLocationManager(client);
            for (android.location.LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static class IntentSender implements android.location.LocationListener {
        private final Context context;
        private final PendingIntent callbackIntent;

        IntentSender(Context context, PendingIntent callbackIntent) {
            this.context = context;
            this.callbackIntent = callbackIntent;
        }

        @Override
        public void onLocationChanged(Location location) {
            Intent fillIn = new Intent();
            fillIn.putExtra("com.google.android.location.LOCATION", location);
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "location intent cancelled");
            }
        }
    }
}
