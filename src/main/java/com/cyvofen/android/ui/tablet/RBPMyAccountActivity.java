/*
 * Dialog-style account menu that hands the account it was started with to the screens it opens.
 * createStartActivityIntent puts the account in as a serializable extra, and onCreate reads it
 * once. Each click handler forwards it unchanged: two open the cashback screen, each with its own
 * mode constant, and the third opens the change-password screen.
 */
package com.cyvofen.android.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.account.RBPChangePasswordActivity;
import com.cyvofen.android.ui.account.RBPTotalCashbackActivity;

public class RBPMyAccountActivity extends RBPBaseDialogActivity {

	private static final String EXTRA_ACCOUNT = "account";
	
	public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMyAccountActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }
	
	private RBSAccount account;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);

        // This is null if the activity was started without the extra, and the handlers pass it on
        // as it is.
        account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
        
        TextView titleText = (TextView)findViewById(R.id.titleText);
        if (titleText != null) {
        	titleText.setText(R.string.myAccount);
        }
    }
    
    public void totalCashbackClicked(View view) {
    	
    	// The total cashback and pending payment entries open the same activity and differ only in
    	// the constant passed here.
    	Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackTotal);
    	startActivity(intent);
    }
    
    public void pendingPaymentClicked(View view) {
    	
    	// The pending payment entry uses the CashbackEarned mode.
    	Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackEarned);
    	startActivity(intent);
    }
    
    public void userProfileClicked(View view) {
    	
    	// The user profile entry opens the change-password screen with the same account.
    	Intent intent = RBPChangePasswordActivity.createStartActivityIntent(this, account);
    	startActivity(intent);
    }
}
