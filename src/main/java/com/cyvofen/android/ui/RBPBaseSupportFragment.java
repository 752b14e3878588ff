package com.cyvofen.android.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.ui.home.RBPHomeFragment;

import java.lang.reflect.Field;

public class RBPBaseSupportFragment extends Fragment{
    /**
     * Get parent activity as base support activity
     */
    protected RBPBaseSupportActivity getBaseSupportActivity()
    {
        // getActivity() returns null once the fragment is detached, and casting null yields null,
        // so callers must check. A host that is not an RBPBaseSupportActivity throws
        // ClassCastException here.
        return (RBPBaseSupportActivity) getActivity();
    }

    /**
     * Display progress bar on activity,
     * just forward the method to parent activity
     * @param progress whether the progress bar is visible
     */
    protected void showActivityProgress(boolean progress)
    {
        RBPBaseSupportActivity activity=getBaseSupportActivity();
        if (activity!=null)
            activity.showActivityProgress(progress);
    }

    /**
     * Get store manager
     */
    protected RBSStoreManager getStoreManager()
    {
        Activity activity=getActivity();
        // Stays null while the fragment has no activity, so callers must handle a null manager.
        RBSStoreManager sm=null;
        if (activity!=null)
            sm=RBPBaseSupportActivity.class.cast(activity).getRBPApplication().getStoreManager();
        return sm;
    }


    /**
     * Handle exception on activity level
     */
    protected void handleException(Exception ex, boolean loginRequired)
    {
        RBPBaseSupportActivity activity=getBaseSupportActivity();
        if (activity!=null)
            getBaseSupportActivity().handleException(ex, loginRequired);
    }

    /**
     * Returns the parent fragment if it is a home fragment, otherwise null
     */
    protected RBPHomeFragment getHomeFragment()
    {
        Fragment fragment=getParentFragment();
        // Only the direct parent is checked. A home fragment higher up the nesting is not found,
        // and null comes back instead.
        return (fragment instanceof RBPHomeFragment) ? (RBPHomeFragment) fragment:null;
    }

    /**
     * The support library keeps a removed fragment's destroyed child manager, so a cached fragment
     * added again fails with "No activity"; dropping it lets the next attach make a new one.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Will be called when the token is refreshed.
     */
    public void onTokenRefreshed()
    {

    }

}
