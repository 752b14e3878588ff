/*
 * Fragment base that forwards progress, exception handling and store access to its host, which
 * must be an RBPBaseActivity.
 */
package com.cyvofen.android;

import android.app.Fragment;

import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

public class RBPBaseFragment extends Fragment{

	protected RBPBaseActivity getBaseActivity() {
		// The cast throws if the fragment is attached to another activity type.
		return (RBPBaseActivity)getActivity();
	}
	
	protected void showActivityProgress(boolean show) {
		((RBPBaseActivity)getActivity()).showActivityProgress(show);
	}
	
	protected RBSStoreManager getStoreManager(){
		return ((RBPApplication)getActivity().getApplication()).getStoreManager();
	}
	
	protected void handleException(Exception exception) {
		getBaseActivity().handleException(exception);
	}

}
