/*
 * Draws the location service's regions on a map: the user's region, area regions in green and
 * merchants in red. The activity binds to the service and registers a broadcast receiver in
 * onResume, and undoes both in onPause. Each geofence update broadcast redraws the whole map while
 * the screen is in front. mService is null until the connection callback arrives and again after a
 * disconnect, and both drawing and log copying do nothing in that state. A button copies the
 * service's logs to the clipboard.
 */
package com.cyvofen.android.ui.settings;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSPlace;
import com.cyvofen.android.sdk.managers.merchant.RBSRegion;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.RBPBaseSupportActivity;

import java.util.List;

public class RBPGeofencesActivity extends RBPBaseSupportActivity {

	/**
	 * A new receiver is created on each resume, after the previous one was unregistered in
	 * onPause.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Set only by the connection callbacks.
	 */
	private RBPLocationService mService;
	
	 
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // The binder is cast to the service's LocalBinder to reach the service object
            // directly.
            RBPLocationService.LocalBinder binder = (RBPLocationService.LocalBinder) service;
            mService = binder.getService();
            // Passes true, so the circles of an earlier binding are not drawn twice.
            drawMap(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };	
	
	public static Intent createStartActivityIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), RBPGeofencesActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geofences);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = new Intent(this, RBPLocationService.class);
		// BIND_AUTO_CREATE creates the service if needed. The first drawing waits for
		// onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		IntentFilter filter = new IntentFilter("com.cyvofen.android.GeofenceUpdate");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Redraws with clear set to true, so old circles are removed before the current
				// sets are added.
				drawMap(true);
			}
		};
		registerReceiver(receiver, filter);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bindService call in onResume.
		unbindService(mConnection);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	public void logsClicked(View v) {
		// A press before the service connects does nothing, with no message.
		if (mService == null) {
			return;
		}
		String logs = mService.getLogs();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	    ClipData clip = ClipData.newPlainText("logs", logs);
	    clipboard.setPrimaryClip(clip);
	    Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Passing false would add circles on top of those already drawn; every caller shown passes
	 * true.
	 */
	private void drawMap(boolean clear) {
		if (mService != null ) {
			GoogleMap map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
	 		if (clear) {map.clear();}
	 		
	 		CircleOptions circleOptions = mService.getUserRegionCircle();
	 		// The camera moves only when a user region exists. It then centres on that circle at
	 		// zoom 13; otherwise the camera stays where it is.
	 		if (circleOptions != null) {
		 		LatLng center = circleOptions.getCenter();
		 		map.setMyLocationEnabled(true);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));
				map.addCircle(circleOptions);
	 		}
	 		
	 		List<RBSRegion> areas = mService.getAreaRegions();
	 		if (areas != null) {
         	       for (RBSRegion area : areas) {
                         // Each area circle uses the region's own centre and radius with a dark
                         // green stroke.
                         circleOptions = new CircleOptions().center(new LatLng(area.getCenter().getLatitude(), area.getCenter().getLongitude())).radius(area.getRadius()).strokeColor(getResources().getColor(android.R.color.holo_green_dark));
                         map.addCircle(circleOptions);
                   }
	 		}

	 		List<RBSPlace> merchants = mService.getMerchants();
	 		// Merchants carry no radius here, so each gets a fixed 100; CircleOptions measures
	 		// radius in metres.
	 		float radius = 100;
	 		if (merchants != null) {
         	       for (RBSPlace merchant : merchants) {
                         circleOptions = new CircleOptions().center(new LatLng(merchant.getLatitude(), merchant.getLongitude())).radius(radius).strokeColor(getResources().getColor(android.R.color.holo_red_dark));
                         map.addCircle(circleOptions);
                   }
	 		}
		}
	}	

}
