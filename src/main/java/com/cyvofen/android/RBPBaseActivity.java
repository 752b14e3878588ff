/*
 * Base screen for the app: it installs a shared base layout with an indeterminate title-bar
 * progress indicator, reports each start and stop to the application's tracker, and turns
 * exceptions into error dialogs plus tracker events. Subclasses and fragments call
 * showActivityProgress in matched true/false pairs, and a counter keeps the spinner visible until
 * every pending operation has finished. All shared services come from the RBPApplication
 * singleton.
 */
package com.cyvofen.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.ui.RBPErrorType;
import com.cyvofen.android.ui.RBPGlobals;

import java.util.HashMap;
import java.util.Map;

public abstract class RBPBaseActivity extends Activity {
	/**
	 * Number of operations that have asked for the spinner and not yet released it; never left
	 * below zero.
	 */
	private int activityCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setContentView(R.layout.activity_base);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	getRBPApplication().getTracker().onStart(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	getRBPApplication().getTracker().onStop(this);
    }
    
    public RBPApplication getRBPApplication(){
    	return RBPApplication.getInstance();
    }
    
    public void handleException(Exception ex){
    	// A closing activity can no longer show a dialog, so nothing is shown or logged.
    	if(isFinishing()) return;
    	// Exceptions of the library type carry their own code and are shown by it; anything else
    	// becomes the Generic error dialog.
    	if(ex instanceof RennozoException){
    		getRBPApplication().getErrorManager().presentExceptionDialog(this, ex);
    	} else {
    		getRBPApplication().getErrorManager().presentErrorDialog(this, RBPErrorType.Generic.getCode());
    	}
    	
    	// Stays empty unless ex is a RennozoException, in which case it holds the code.
    	String error = "";
    	try {
    		if (ex instanceof RennozoException) {
    			RennozoException lex = (RennozoException)ex;
    			error = Integer.toString(lex.getCode());
    		}
		} catch (Exception e) {}
    	
    	// The error event is logged even when the code string is empty, followed by the full
    	// exception.
    	getRBPApplication().getTracker().logEventWithObjectsAndKeys(this, RBPGlobals.RBS_TRACKER_ERROR, "error", error);
    	getRBPApplication().getTracker().logException(this, ex);
    }
	
	/**
	 * Counted show/hide: two loads starting give a count of 2; the first finishing leaves 1 and
	 * the spinner stays; the second brings it to 0 and hides it.
	 */
	public void showActivityProgress(boolean show){
		if(show){
			activityCount++;
			super.setProgressBarIndeterminateVisibility(true);
		} else {
			activityCount--;
			// An unmatched hide would push the count negative, so it is clamped back to 0.
			if(activityCount <= 0){
				activityCount = 0;
				super.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	public Map<Object,Object> getTrackerMap(){
		// Returns a new empty map on each call.
		return new HashMap<Object,Object>();
	}
	
	/**
	 * The (View) signature lets a layout's onClick attribute call this to close the screen.
	 */
	public void backClicked(View view){
		this.finish();
	}
}
