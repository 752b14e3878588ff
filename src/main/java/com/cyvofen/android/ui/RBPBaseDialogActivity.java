package com.cyvofen.android.ui;

import android.view.WindowManager;

/**
 * Base dialog activity class. To be used with dialog themes.
 */
public class RBPBaseDialogActivity extends RBPBaseSupportActivity {

	/**
	 * By default when running on a tablet, this activity will set the dialog size to 85%. Use this method to change the default behavior.
	 * @param customSize if true the custom size is used. If set to false, default system size is used. Default is true. Must be called before onStart() of activity.
	 */
	public void setCustomSize(boolean customSize) {
		this.customSize = customSize;
	}

	/**
	 * Set size factor, in percent of the screen size, when using custom size. Default is 85.
	 * Must be called before onStart() of activity.
	 * @param sizeFactor percent of the screen size. Default is 85.
	 */
	public void setSizeFactor(int sizeFactor) {
		this.sizeFactor = sizeFactor;
	}
	
	protected boolean customSize = true;
	protected int sizeFactor = 85;

    @Override
    protected void onStart() {
        super.onStart();

        // Only tablet and dialog themes, as reported by isTablet, get resized;
        // setCustomSize(false) keeps the system size.
        if (isTablet() && customSize) {
	        int dialogWidth = getResources().getDisplayMetrics().widthPixels;
	        int dialogHeight = getResources().getDisplayMetrics().heightPixels;
	        // Multiply before dividing to keep integer precision: 85 * 1280 / 100 = 1088 pixels.
	        dialogWidth = sizeFactor * dialogWidth / 100;
	        dialogHeight = sizeFactor * dialogHeight / 100;
	        WindowManager.LayoutParams layout = getWindow().getAttributes();
            // Math.max only ever enlarges the window; MATCH_PARENT and WRAP_CONTENT are negative,
            // so the computed size wins over them.
            layout.width = Math.max(layout.width, dialogWidth);
            layout.height = Math.max(layout.height, dialogHeight);
            getWindow().setAttributes(layout);
        }
    }	
}
