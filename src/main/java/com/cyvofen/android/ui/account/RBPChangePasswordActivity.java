/*
 * Lets the user change their email and, when the store manager reports a username, their password.
 * The account arrives as a serializable extra, and onCreate uses it to prefill the email. onResume
 * shows the password fields only while a username exists, and saveEmailPasswordClicked applies the
 * same check before it compares the two password entries. Matching input is sent as an
 * "email"/"password" map to the user manager's updateAccount; success closes the screen and
 * failure goes to handleException.
 */
package com.cyvofen.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles UI logic for updating login information of the user.
 */
public class RBPChangePasswordActivity extends RBPBaseDialogActivity {
    /**
     * This key is shared by createStartActivityIntent and onCreate.
     */
    private static String EXTRA_ACCOUNT = "account";

    /**
     * RBS account.
     */
    private RBSAccount account;

    public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPChangePasswordActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        // If the extra is missing, the account is null and the email field keeps its layout
        // content.
        account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);

        EditText emailText = (EditText)findViewById(R.id.emailText);
        if (account != null) {
            emailText.setText(account.getEmail());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is recomputed on every resume, so it follows the current username.
        View passwordContainer = findViewById(R.id.passwordContainer);
        // Hide password if user is not connected to RBS.
        if (getRBPApplication().getStoreManager().getUsername() == null) {

            passwordContainer.setVisibility(View.GONE);
        } else {
            passwordContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save email and password.
     *
     * @param view View.
     */
    public void saveEmailPasswordClicked(View view) {
        EditText emailText = (EditText)findViewById(R.id.emailText);
        EditText passwordText = (EditText)findViewById(R.id.passwordText);
        EditText confirmPasswordText = (EditText)findViewById(R.id.confirmPasswordText);

        String email = emailText.getText().toString();
        // The password stays an empty string when there is no username, and that empty value is
        // still sent in the update map.
        String password = "";

        if (getRBPApplication().getStoreManager().getUsername() != null) {
            password = passwordText.getText().toString();
            String confirmPassword = confirmPasswordText.getText().toString();

            // Differing entries, such as "abc" and "abd", raise a PasswordMismatch error with
            // loginRequired set to true and return before any update is sent.
            if (password == null || (!password.equals(confirmPassword))) {
                handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.PasswordMismatch
                        .getCode()), true);
                return;
            }
        }

        // Both keys are always present in the map, whatever the username state.
        Map<String, String> updates = new HashMap<>();
        updates.put("email", email);
        updates.put("password", password);

        // Update user account.
        getRBPApplication().getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount account) {
                // Closes this dialog activity once the account update succeeds.
                finish();
            }

            @Override
            public void onFailure(RennozoException e) {
                // Failures here are passed on with loginRequired set to false.
                handleException(e, false);
            }
        });
    }
}
