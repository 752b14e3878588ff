/*
 * A fragment that shows the user's email, total cashback and next payment. onCreateView inflates
 * the layout and keeps its root in view, hiding the next-payment rows when the
 * disablePendingPayments resource is true. Each onResume toggles the profile and password sections
 * and then calls refreshAccountInfo. That method requests the account, hands the result to an
 * RBPHomeActivity host, stores it and renders it through showAccountInfo. setArguments can also
 * supply an account, but showAccountInfo renders only while the fragment is added, so onCreateView
 * must have set view first.
 */
package com.cyvofen.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSCashbackOverview;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Fragment displaying the account information of the user.
 */
public class RBPMyAccountFragment extends RBPBaseSupportFragment {
	/**
	 * This key is read in setArguments to pick up an account supplied by the caller.
	 */
	public static String ARGUMENT_ACCOUNT = "account";

	/**
	 * This is the inflated root; onResume and showAccountInfo look up children through it, so they
	 * depend on onCreateView having run.
	 */
	private View view;

	private RBSAccount account;

	/**
	 * Formats the next payment date as a four-digit year, two-digit month and two-digit day
	 * separated by hyphens.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_myaccount, container, false);

		// Hide pending payments, if they are disabled in the resources.
		View nextPaymentContainer = view.findViewById(R.id.nextPaymentContainer);
		View nextPaymentLabel = view.findViewById(R.id.nextPaymentLabel);
		// Both the row and its label are hidden; showAccountInfo still sets their text, but it
		// stays invisible.
		if (getResources().getBoolean(R.bool.disablePendingPayments)) {
			nextPaymentContainer.setVisibility(View.GONE);
			nextPaymentLabel.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		View userProfileContainer = view.findViewById(R.id.userProfileContainer);
		View passwordContainer = view.findViewById(R.id.passwordContainer);

		// Hide user profile info if user is not logged into RBS.
		if (getBaseSupportActivity().getRBPApplication().getSessionManager().isLoggedIn()) {
			userProfileContainer.setVisibility(View.VISIBLE);
		} else {
			userProfileContainer.setVisibility(View.GONE);
		}

		// Hide password if user is not connected to RBS.
		if (getBaseSupportActivity().getRBPApplication().getStoreManager().getUsername() == null) {
			passwordContainer.setVisibility(View.GONE);
		} else {
			passwordContainer.setVisibility(View.VISIBLE);
		}

        // Each resume requests fresh data, so returning from the change-password screen shows the
        // updated email.
        refreshAccountInfo();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// A bundle without the key leaves the previously stored account unchanged.
		if (args.containsKey(ARGUMENT_ACCOUNT)) {
			account = (RBSAccount)args.getSerializable(ARGUMENT_ACCOUNT);
		}

		if (account != null) {
			// When this is called before the fragment is added, isAdded() is false and nothing is
			// drawn yet.
			showAccountInfo();
		}
	}

	private void refreshAccountInfo() {
		// The progress indicator stays visible until one of the two callbacks hides it.
		showActivityProgress(true);

		RBPApplication.getInstance().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {

			@Override
			public void onSuccess(RBSAccount results) {
				showActivityProgress(false);

				// The instanceof test is false for null as well, so only an RBPHomeActivity host
				// receives the new account.
				if (getBaseSupportActivity()!=null && getBaseSupportActivity() instanceof RBPHomeActivity){
					RBPHomeActivity homeActivity = (RBPHomeActivity)getBaseSupportActivity();
					homeActivity.setAccount(results);
				}

				account = results;
				showAccountInfo();
			}

			@Override
			public void onFailure(RennozoException ex) {
				showActivityProgress(false);
			}
		});
	}

    private void showAccountInfo() {
        // The isAdded() check guards a callback that arrives after the fragment has been detached,
        // when view and resources may no longer be usable.
        if (account != null && isAdded()) {
            // Any exception during binding is swallowed, which can leave some fields unfilled.
            try {
                TextView totalCashbackText = (TextView)view.findViewById(R.id.totalCashbackText);
                TextView nextPaymentValue = (TextView)view.findViewById(R.id.nextPaymentValue);
                TextView nextPaymentLabel = (TextView)view.findViewById(R.id.nextPaymentLabel);
                TextView emailText = (TextView)view.findViewById(R.id.emailText);

                emailText.setText(account.getEmail());

                DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(getActivity());

                // An account without a cashback overview shows zero amounts and the
                // no-pending-payments text.
                if (account.getCashback() != null) {
                    RBSCashbackOverview cashback = account.getCashback();

                    totalCashbackText.setText(moneyFormatter.format(cashback.getTotal()));
                    nextPaymentValue.setText(moneyFormatter.format(cashback.getNextPaymentAmount()));

                    if (cashback.getNextPaymentDate() != null) {
                        // The formatted date is passed as the format argument of the nextPayment
                        // string resource.
                        nextPaymentLabel.setText(getString(R.string.nextPayment,
                                dateFormatter.format(cashback.getNextPaymentDate().getTime())));
                    } else {
                        nextPaymentLabel.setText(R.string.noPendingPayments);
                    }
                } else {
                    // The same money formatter is used, so zero appears in the same currency style
                    // as real amounts.
                    totalCashbackText.setText(moneyFormatter.format(0));
                    nextPaymentValue.setText(moneyFormatter.format(0));
                    nextPaymentLabel.setText(R.string.noPendingPayments);
                }
            } catch (Exception e) {//just in case
            }
        }
	}

}
