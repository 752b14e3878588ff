package com.cyvofen.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.RBPGlobals;

/**
 * Splash screen that waits two seconds, opens onboarding for REQUEST_CODE_LOGIN, then passes that
 * screen's result to its own caller and closes.
 */
public class RBPLoadingActivity extends RBPBaseSupportActivity {

    private static String EXTRA_SHOW_ONBOARDING = "showOnboarding";

    private boolean showOnboarding = false;
    private boolean shown = false;
    private Handler handler = new Handler();

    public static Intent createStartActivityIntent(Context context, boolean showOnboarding) {
        // The application context is used, so the caller's context only needs to supply it.
        Intent intent = new Intent(context.getApplicationContext(), RBPLoadingActivity.class);
        intent.putExtra(EXTRA_SHOW_ONBOARDING, showOnboarding);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(R.layout.activity_loading);

        // load the extras
        Intent intent = getIntent();
        showOnboarding = intent.getBooleanExtra(EXTRA_SHOW_ONBOARDING, false);

        // The "shown" key is restored so that a recreated instance does not launch onboarding a
        // second time.
        if (savedInstanceState != null && savedInstanceState.containsKey("shown"))
            shown = savedInstanceState.getBoolean("shown");

        getRBPApplication().setLoadingScreenShown(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The delay is scheduled only while onboarding has not been launched; "shown" is set just
        // before it starts.
        if (!shown) {
            final RBPLoadingActivity activity = this;
            handler.postDelayed(new Runnable() {
                public void run() {

                    shown = true;
                    Intent intent = RBPOnboardingActivity.createStartActivityIntent(activity, showOnboarding);

                    startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN);
                }
            }, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume schedules the delay again while onboarding has not been launched.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("shown", shown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQUEST_CODE_LOGIN belongs to this screen; its result code and data are forwarded
        // unchanged before finishing.
        if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN) {
            setResult(resultCode, data);
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);

    }

}
