/*
 * Dialog-styled screen that inflates the deals-by-store layout and sets its title to the by-store
 * string. createStartActivityIntent builds the plain intent, with no extras, that opens it.
 */
package com.cyvofen.android.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * Dialog that shows the favorite deals grouped by store under the by store title.
 */
public class RBPDealsByStoreListActivity extends RBPBaseDialogActivity {

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPDealsByStoreListActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealsbystorelist);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        // findViewById gives null when the inflated layout has no view with this id, so the title
        // is set only when the layout has one.
        if (titleText != null) {
            titleText.setText(R.string.byStore);
        }
    }
}
