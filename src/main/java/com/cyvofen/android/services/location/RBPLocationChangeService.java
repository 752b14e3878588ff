/*
 * Relays a fused-location update that arrives as an intent to the location service. It reads the
 * fix from the fused provider's location extra and restarts the location service with the command
 * "locationUpdate" and that fix. Any failure is logged rather than rethrown.
 */
package com.cyvofen.android.services.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

public class RBPLocationChangeService extends IntentService {

    public RBPLocationChangeService() {
        super("RBPLocationChangeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("RBPLocationChangeService", "onHandleIntent");

        try {
            Intent service = new Intent(this, RBPLocationService.class);

            Location loc = intent.getParcelableExtra("com.google.android.location.LOCATION");

            service.putExtra("geolocationCommand", "locationUpdate");
            service.putExtra("location", loc);

            startService(service);

        } catch (Exception e) {
            Log.w("RBPLocationChangeService", "onHandleIntent", e);
        }
    }
}
