/*
 * Dialog-style activity that shows the help layout and puts one help fragment into its container
 * on first creation.
 */
package com.cyvofen.android.ui.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * Dialog that hosts the help topics and their customer care row.
 */
public class RBPHelpActivity extends RBPBaseDialogActivity {

    public static Intent createStartActivityIntent(Context context) {
        // Uses the application context, so the intent does not hold the calling activity.
        Intent intent = new Intent(context.getApplicationContext(), RBPHelpActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // On restore the fragment manager re-adds the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.helpContainer, new RBPHelpFragment()).commit();
        }
    }
}
