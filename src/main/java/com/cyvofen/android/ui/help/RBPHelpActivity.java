package com.cyvofen.android.ui.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * Dialog that hosts the help topics and their customer care row.
 */
public class RBPHelpActivity extends RBPBaseDialogActivity {

    public static Intent createStartActivityIntent(Context context) {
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

    public void contactUsClicked(View view) {
        supportEmailClicked(view);
    }

    public void supportPhoneClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + getRBPApplication().getSupportPhone().trim()));
        startActivity(intent);
    }

    public void supportEmailClicked(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void supportLinkClicked(View view) {
        String url = getRBPApplication().getSupportUrl();
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
