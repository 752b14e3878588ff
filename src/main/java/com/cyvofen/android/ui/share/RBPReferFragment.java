/*
 * Shows the current account's referral link and the invite buttons, and copies or shares that link
 * when the user acts. On each resume, a button is enabled only if RBPShareHelper lists its
 * provider, and the account is fetched again; when it arrives it is stored and its referral URL is
 * shown. The copy and invite handlers do nothing until an account is stored, because both read its
 * referral URL. inviteFriendClicked checks for a user token first and reports a not-authorized
 * error when there is none.
 */
package com.cyvofen.android.ui.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPTextView;

import java.util.Set;

public class RBPReferFragment extends RBPBaseSupportFragment {

	private RBSAccount account;
	/**
	 * Root view kept from onCreateView; later methods find child views through it, so they must
	 * run after onCreateView.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_refer, container, false);
        return view;		
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Button states are worked out again from the provider set on every resume, before the
    	// account fetch starts.
    	setupInviteButtons();
    	retrieveAccount();
    }
	
	private void setupInviteButtons() {
        
		// A provider missing from this set leaves its button disabled; an empty set disables all
		// four.
		Set<String> providers = RBPShareHelper.getShareProviders(getBaseSupportActivity());
		
        RBPTextView inviteTwitterButton = (RBPTextView)view.findViewById(R.id.inviteTwitterButton);
        RBPTextView inviteFacebookButton = (RBPTextView)view.findViewById(R.id.inviteFacebookButton);
        RBPTextView inviteEmailButton = (RBPTextView)view.findViewById(R.id.inviteEmailButton);
        RBPTextView inviteSmsButton = (RBPTextView)view.findViewById(R.id.inviteSmsButton);
        
        inviteTwitterButton.setEnabled( providers.contains(RBPShareHelper.ProviderTwitter)  );
        inviteFacebookButton.setEnabled( providers.contains(RBPShareHelper.ProviderFacebook) );
        inviteEmailButton.setEnabled( providers.contains(RBPShareHelper.ProviderEmail) );
        inviteSmsButton.setEnabled( providers.contains(RBPShareHelper.ProviderSMS) );        
	}
	
	private void retrieveAccount() {
		
		RBPApplication app = getBaseSupportActivity().getRBPApplication();
		
		app.getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {

			@Override
			public void onSuccess(RBSAccount results) {
	    		accountRetrieved(results);
			}

			// On failure the account is left as it was, null if it was never loaded, and the error
			// is shown.
			@Override
			public void onFailure(RennozoException ex) {
				handleException(ex, false);
			}
			
		});
		
	}
	
	private void accountRetrieved(RBSAccount account) {
		// The copy and invite handlers read the referral URL from this field, so it acts as their
		// gate.
		this.account = account;
		
		TextView shareUrlText = (TextView)view.findViewById(R.id.shareUrlText);
		shareUrlText.setText(account.getReferralUrl());
	}
	
	/**
	 * The view parameter hides the root view field of the same name and is not used here.
	 */
	public void copyLinkClicked(View view) {
		
		// The account may not be loaded yet
		if (account == null) {
			return;
		}
		
		ClipboardManager clipboard = (ClipboardManager) getBaseSupportActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		
		// The clip is labelled "referLink" and holds only the plain referral URL.
		ClipData clip = ClipData.newPlainText("referLink", account.getReferralUrl());
		clipboard.setPrimaryClip(clip);
		Toast.makeText(getBaseSupportActivity(), R.string.copied, Toast.LENGTH_LONG).show();
	}
	
	public void inviteFriendClicked(View view) {
		
		// The token is checked before the account, so a user without a token gets the
		// not-authorized error even when an account is loaded.
		if (getStoreManager().getUserToken() == null) {
			
			// The error is built from the not-authorized code by the application's error manager
			// and passed with true, whereas the fetch failure passes false.
			handleException(RBPApplication.getInstance().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()), true);
		}
		else if (account != null) {
			// The clicked view's id picks the provider. Twitter and SMS get the message and URL,
			// while Facebook and email also get the subject; any other id does nothing.
			if (view.getId() == R.id.inviteTwitterButton) {
				RBPShareHelper.shareTwitter(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), account.getReferralUrl());
				
			} else if (view.getId() == R.id.inviteFacebookButton) {
				RBPShareHelper.shareFacebook(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getString(R.string.inviteFriendsSubject), account.getReferralUrl());
				
			} else if (view.getId() == R.id.inviteEmailButton) {
				RBPShareHelper.shareEmail(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), getString(R.string.inviteFriendsSubject), account.getReferralUrl());
				
			} else if (view.getId() == R.id.inviteSmsButton) {

				RBPShareHelper.shareSms(getBaseSupportActivity(), getString(R.string.inviteFriendsMessage), account.getReferralUrl());
			}
		}
	}
	
	
}
