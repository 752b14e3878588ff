/*
 * Lets the user toggle push and location notifications, whose flags are kept by the store manager.
 * Each resume sets the switches from the stored flags. Saving writes a flag only when its switch
 * differs from the stored value. A change to the location flag also starts or stops the location
 * service. The saved toast is shown on every save, even when nothing changed.
 */
package com.cyvofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

public class RBPPushSettingsActivity extends RBPBaseDialogActivity {

	public static Intent createStartActivityIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), RBPPushSettingsActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushsettings);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Reread on every resume, so switch changes that were not saved are discarded when the
		// user leaves and returns.
		showPreferences();
	}
	
	private void showPreferences() {
		Switch pushNotificationsSwitch = (Switch) findViewById(R.id.pushNotificationsSwitch);
		Switch locationNotificationSwitch = (Switch) findViewById(R.id.locationNotificationSwitch);
		
		pushNotificationsSwitch.setChecked(getRBPApplication().getStoreManager().isPushEnabled());
		locationNotificationSwitch.setChecked(getRBPApplication().getStoreManager().isLocationNotificationsEnabled());
	}

	public void saveNotificationPreferencesClicked(View v) {
		Switch pushNotificationsSwitch = (Switch) findViewById(R.id.pushNotificationsSwitch);
		Switch locationNotificationSwitch = (Switch) findViewById(R.id.locationNotificationSwitch);
		
		boolean isPushEnabled = getRBPApplication().getStoreManager().isPushEnabled();
		boolean isLocationNotificationsEnabled = getRBPApplication().getStoreManager().isLocationNotificationsEnabled();
		
		// Comparing with the stored value skips writing a flag that did not change.
		if (pushNotificationsSwitch.isChecked() != isPushEnabled) {
			isPushEnabled = pushNotificationsSwitch.isChecked();
			getRBPApplication().getStoreManager().setPushEnabled(isPushEnabled);
		}

		if (locationNotificationSwitch.isChecked() != isLocationNotificationsEnabled) {
			isLocationNotificationsEnabled = locationNotificationSwitch.isChecked();
			getRBPApplication().getStoreManager().setLocationNotificationsEnabled(isLocationNotificationsEnabled);
			// Acts only on a change. For example, stored false with the switch on gives
			// setLocationNotificationsEnabled(true) and then startLocationService; stored true
			// with the switch on calls neither.
			if (isLocationNotificationsEnabled) {
				getRBPApplication().startLocationService();
			} else {
				getRBPApplication().stopLocationService();
			}
		}
		
		Toast.makeText(this, R.string.preferencesSaved, Toast.LENGTH_LONG).show();
	}

}
