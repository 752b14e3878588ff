/*
 * Shows an account's five email preferences as switches and sends changes to the server through
 * the user manager. In onPostResume the switches are first filled from the account passed in the
 * start intent. A fetch then replaces that account and refills them if it succeeds; if it fails,
 * the passed-in values stay. Saving reads every switch into a string flag and shows progress while
 * the update runs. On success it keeps the returned account and redraws from it.
 */
package com.cyvofen.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.HashMap;
import java.util.Map;

public class RBPEmailSettingsActivity extends RBPBaseDialogActivity {
	/**
	 * Extra key shared by createStartActivityIntent and onCreate; the account travels in the
	 * intent as a Serializable.
	 */
	private static String EXTRA_ACCOUNT = "account";
	/**
	 * Latest known account. It is null when none was passed and no fetch has succeeded yet, and
	 * showPreferences then shows every preference as off.
	 */
	private RBSAccount account;

	public static Intent createStartActivityIntent(Context context, RBSAccount account) {
		// Built from the application context, so the intent keeps no reference to the calling
		// activity.
		Intent intent = new Intent(context.getApplicationContext(), RBPEmailSettingsActivity.class);
		intent.putExtra(EXTRA_ACCOUNT, account);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emailsettings);
		account = (RBSAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Draws from the cached account before fetching, so the switches are set even while the
		// request is pending or after it fails.
		showPreferences();
		retrieveAccount();
	}

	private void retrieveAccount() {
		getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {

			@Override
			public void onSuccess(RBSAccount savedAccount) {
				account = savedAccount;
				showPreferences();

			}

			@Override
			public void onFailure(RennozoException rennozoException) {
				// Do Nothing

			}
		});

	}

	/**
	 * Both the passed-in and the fetched account pass through here. The five switches are looked
	 * up by id on each call rather than held in fields.
	 */
	private void showPreferences() {
		Switch weeklyDealsSwitch = (Switch) findViewById(R.id.weeklyDealsSwitch);
		Switch shoppingRemindersSwitch = (Switch) findViewById(R.id.shoppingRemindersSwitch);
		Switch monthlyBalanceSwitch = (Switch) findViewById(R.id.monthlyBalanceSwitch);
		Switch monthlyPaymentSwitch = (Switch) findViewById(R.id.monthlyPaymentSwitch);
		Switch problemWithYourRewardsSwitch = (Switch) findViewById(R.id.problemWithYourRewardsSwitch);

		if (account != null) {
			weeklyDealsSwitch.setChecked(account.isWeeklyDeals());
			shoppingRemindersSwitch.setChecked(account.isShoppingReminder());
			monthlyBalanceSwitch.setChecked(account.isMonthlyBalance());
			monthlyPaymentSwitch.setChecked(account.isMonthlyPayment());
			problemWithYourRewardsSwitch.setChecked(account.isRewardsProblem());
		} else {
			// initialize to false when user hasn't logged in (no account info)
			weeklyDealsSwitch.setChecked(false);
			shoppingRemindersSwitch.setChecked(false);
			monthlyBalanceSwitch.setChecked(false);
			monthlyPaymentSwitch.setChecked(false);
			problemWithYourRewardsSwitch.setChecked(false);
		}
	}

	public void saveEmailPreferencesClicked(View v) {
		Switch weeklyDealsSwitch = (Switch) findViewById(R.id.weeklyDealsSwitch);
		Switch shoppingRemindersSwitch = (Switch) findViewById(R.id.shoppingRemindersSwitch);
		Switch monthlyBalanceSwitch = (Switch) findViewById(R.id.monthlyBalanceSwitch);
		Switch monthlyPaymentSwitch = (Switch) findViewById(R.id.monthlyPaymentSwitch);
		Switch problemWithYourRewardsSwitch = (Switch) findViewById(R.id.problemWithYourRewardsSwitch);

		// Every key is sent on each save, changed or not, as the string "true" or "false". For
		// example, with only weekly deals checked, weekly_deals is "true" and the other four are
		// "false".
		Map<String, String> updates = new HashMap<>();
		updates.put("weekly_deals", weeklyDealsSwitch.isChecked() ? "true" : "false");
		updates.put("shopping_reminder", shoppingRemindersSwitch.isChecked() ? "true" : "false");
		updates.put("monthly_balance", monthlyBalanceSwitch.isChecked() ? "true" : "false");
		updates.put("monthly_payment", monthlyPaymentSwitch.isChecked() ? "true" : "false");
		updates.put("rewards_problem", problemWithYourRewardsSwitch.isChecked() ? "true" : "false");

		// Progress is turned on before the call and turned off first in both callbacks, so it
		// cannot stay visible after a reply.
		showActivityProgress(true);
		getRBPApplication().getUserManager().updateAccount(updates, new RBSBaseManager.Listener<RBSAccount>() {
			@Override
			public void onSuccess(RBSAccount object) {
				showActivityProgress(false);
				// The server's copy replaces the cache, so the switches show what was actually
				// stored.
				account = object;
				showPreferences();
				Toast.makeText(RBPEmailSettingsActivity.this, R.string.preferencesSaved, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(RennozoException exception) {
				// On failure the switches keep the user's unsaved choices; only the progress
				// indicator is cleared.
				showActivityProgress(false);
				handleException(exception, true);
			}
		});
	}
}
