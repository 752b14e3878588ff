/*
 * Dialog-style activity that shows the browse-stores layout. When that layout has a title view, it
 * sets the title to the merchants A-to-Z string. createStartActivityIntent builds an intent with
 * no extras.
 */
package com.cyvofen.android.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

public class RBPBrowseStoresActivity extends RBPBaseDialogActivity {

	public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPBrowseStoresActivity.class);
        return intent;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browsestores);

        TextView titleText = (TextView)findViewById(R.id.titleText);
        // If the layout has no title view, the title step is skipped.
        if (titleText != null) {
        	titleText.setText(R.string.merchantsAtoZ);
        }
    }	
}
