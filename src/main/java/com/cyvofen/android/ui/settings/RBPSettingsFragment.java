/*
 * Builds the settings screen. When the view is created, it shows a geofence entry only under one
 * fixed package name and makes a long press on help open the home activity's geofence screen. On
 * each resume it fills in the version text. It also sets the login or logout label and the email
 * preference controls from whether a user token exists. Doing this in onResume means a login or
 * logout made elsewhere shows when the user returns.
 */
package com.cyvofen.android.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.home.RBPHomeActivity;

public class RBPSettingsFragment extends RBPBaseSupportFragment {

	/**
	 * Kept from onCreateView so onResume can look up child views.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings, container, false);

		String packageName = getActivity().getPackageName(); 
		if (packageName != null) {
			// Under any other package name the container keeps whatever visibility the layout
			// gives it.
			if (packageName.equals("com.cyvofen.android")) {
				View geofenceButton = view.findViewById(R.id.geofenceButtonContainer);
				if (geofenceButton != null) {
					geofenceButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (view.findViewById(R.id.helpButton) != null) {
			View helpButton = view.findViewById(R.id.helpButton);
			helpButton.setOnLongClickListener(new View.OnLongClickListener() {
	
				@Override
				public boolean onLongClick(View v) {
					// The cast requires the fragment to be hosted by RBPHomeActivity; any other
					// host throws ClassCastException.
					RBPHomeActivity activity = (RBPHomeActivity) getBaseSupportActivity();
					activity.geofenceClicked(v);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		TextView versionText = (TextView) view.findViewById(R.id.versionText);
		TextView logoutButton = (TextView) view.findViewById(R.id.logoutButton);
		try {
			// Reads this package's versionName with no extra flags. Any exception, such as
			// NameNotFoundException, leaves the text empty.
			String version = getBaseSupportActivity().getPackageManager().getPackageInfo(getBaseSupportActivity().getPackageName(), 0).versionName;
			versionText.setText(version);
		} catch (Exception e) {
			versionText.setText("");
		}

		// Logout should change to Login if user is not logged in
		if (getBaseSupportActivity().getRBPApplication().getStoreManager().getUserToken() == null) {
			logoutButton.setText(R.string.login);
		} else {
			logoutButton.setText(R.string.logout);
		}

		// If user is logged out.. disable email preferences button
		View emailPreferencesContainer = view.findViewById(R.id.emailPreferencesContainer);
		View emailPreferencesTitle = view.findViewById(R.id.emailPreferenceTitle);
		View emailPreferencesSubtitle = view.findViewById(R.id.emailPreferenceSubtitle);
		// A null user token counts as logged out; once a token exists the controls are enabled
		// again.
		if (getStoreManager().getUserToken() == null) {
			emailPreferencesContainer.setEnabled(false);
			emailPreferencesTitle.setEnabled(false);
			emailPreferencesSubtitle.setEnabled(false);
		} else {
			emailPreferencesContainer.setEnabled(true);
			emailPreferencesTitle.setEnabled(true);
			emailPreferencesSubtitle.setEnabled(true);
		}
	}
}
