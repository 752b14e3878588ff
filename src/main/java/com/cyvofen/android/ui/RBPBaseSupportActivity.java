/*
 * Base activity for the app's screens that tracks lifecycle, keeps session tokens fresh on resume,
 * and lets actions that need a signed-in user run after login. shopNow, share and favorite check
 * for a user token. Without one, they confirm with a dialog and start the onboarding activity for
 * a result, using a request code and extras that carry the action's payload. onActivityResult
 * copies that payload into the *ToComplete fields and sets loginChanged. onResumeFragments then
 * replays the pending action, calls the onLoginChange hook and clears the state. It also offers
 * shared exception handling, a counted progress indicator and click handlers for layouts.
 */
package com.cyvofen.android.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;
import com.cyvofen.android.ui.share.RBPShareHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity class with common features to be used by all other activities of the app.
 */
public class RBPBaseSupportActivity extends FragmentActivity {

	/**
	 * Counts showActivityProgress(true) calls that have not yet been matched by a false call, so
	 * the indicator hides only when the last one ends; it is clamped so it never stays below 0.
	 */
	private int activityCount = 0;

	/**
	 * Favorite state to apply when a login-gated favorite is replayed; onActivityResult reads it
	 * from the "isFavorite" extra, defaulting to true when the extra is absent.
	 */
	protected boolean isFavorite;

	/**
	 * Lets handleException refresh the user token on the first NotAuthorized error; that first
	 * error clears it unless the caller passes alwaysRequireAuthentication.
	 */
	protected boolean shouldRequireAuthentication = true;

	/**
	 * Request code of the login whose action still has to run; onActivityResult sets it and
	 * onResumeFragments clears it once replayed. The fields below hold that action's payload, and
	 * only those its request code uses are set.
	 */
	protected Integer requestCodeToComplete = null;
	protected RBSMerchant merchantToComplete = null;
	protected RBSOffer offerToComplete = null;
	protected RBSProductComparison productComparisonToComplete = null;
	protected RBSProduct productToComplete = null;
	protected String sourceLocationToComplete = null;
	/**
	 * Set when a login result arrives; onResumeFragments reports it through onLoginChange and then
	 * resets it.
	 */
	protected boolean loginChanged = false;
	/**
	 * Result intent of the most recent onActivityResult, handed to onLoginChange, including from
	 * the asynchronous favorite callbacks.
	 */
	protected Intent lastIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes
		// setContentView; it enables the indeterminate progress toggled by showActivityProgress.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Calls super directly so the base layout is installed even when a subclass overrides
		// setContentView; showActivityProgress looks up progressIndicator in it and tolerates its
		// absence.
		super.setContentView(R.layout.activity_base);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are reported to the tracker in pairs, following the activity's visible
		// lifetime.
		getRBPApplication().getTracker().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getRBPApplication().getTracker().onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		RBSSessionManager sessionManager = getRBPApplication().getSessionManager();
		RBSStoreManager storeManager = getRBPApplication().getStoreManager();
		// Captured before the asynchronous calls so that the application-token callback can tell
		// whether no user token existed at resume time.
		final boolean wasTokenMissing = storeManager.getUserToken() == null;
		// An expired user token is refreshed, and the onTokenRefreshed hook runs on success; a
		// failure is ignored.
		if (storeManager.getUserToken() != null && storeManager.getUserToken().isExpired()) {
			sessionManager.refreshToken(storeManager.getUserToken(), true, new RBSBaseManager.Listener<Void>() {
				@Override
				public void onSuccess(Void results) {
					onTokenRefreshed();
				}

				@Override
				public void onFailure(RennozoException ex) {
				}
			});
		}
		// The update check runs only once a usable application token exists: right away when one
		// is present and valid, otherwise after the fetch succeeds, so a failed fetch skips it for
		// this resume.
		if (storeManager.getApplicationToken() == null || storeManager.getApplicationToken().isExpired()) {
			sessionManager.applicationToken(new RBSBaseManager.Listener<Void>() {

				@Override
				public void onSuccess(Void results) {
					// When there was no user token, obtaining an application token is also
					// reported to subclasses as a refresh.
					if (wasTokenMissing) {
						onTokenRefreshed();
					}
					getRBPApplication().checkForUpdates(false);
				}

				@Override
				public void onFailure(RennozoException ex) {
				}
			});
		}
		else {
			getRBPApplication().checkForUpdates(false);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// A login with no pending action, such as REQUEST_CODE_LOGIN, is reported straight away.
		if (loginChanged && requestCodeToComplete == null) {
			onLoginChange(lastIntent);
		}

		if (requestCodeToComplete != null) {
			// favorite requests notify the login change themselves once the favorite call completes
			if (loginChanged && requestCodeToComplete != RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEMERCHANT && requestCodeToComplete != RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEPRODUCT && requestCodeToComplete != RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEOFFER) {
				onLoginChange(lastIntent);
			}
			// Each replay branch runs the action with the saved payload and then clears that
			// payload and the request code, so a later resume does not repeat it; ACCOUNTINFO and
			// REFER match no branch.
			if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHOPMERCHANT) {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchantToComplete);
				startActivity(intent);
				requestCodeToComplete = null;
				merchantToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHOPOFFER) {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchantToComplete, offerToComplete);
				startActivity(intent);
				requestCodeToComplete = null;
				merchantToComplete = null;
				offerToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHOPPRODUCT) {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchantToComplete, productComparisonToComplete);
				startActivity(intent);
				requestCodeToComplete = null;
				merchantToComplete = null;
				productComparisonToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHAREMERCHANT) {
				RBPShareHelper.shareMerchant(this, merchantToComplete, sourceLocationToComplete);
				requestCodeToComplete = null;
				merchantToComplete = null;
				sourceLocationToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHAREOFFER) {
				RBPShareHelper.shareOffer(this, offerToComplete, sourceLocationToComplete);
				requestCodeToComplete = null;
				offerToComplete = null;
				sourceLocationToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_SHAREPRODUCT) {
				RBPShareHelper.shareProduct(this, productToComplete, sourceLocationToComplete);
				requestCodeToComplete = null;
				productToComplete = null;
				sourceLocationToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEMERCHANT) {
				// The favorite call is asynchronous, so onLoginChange fires from either callback
				// after the server call ends. If the merchant extra was missing, the call is
				// skipped and this login is not reported through onLoginChange.
				if (merchantToComplete != null) {
					getRBPApplication().getMerchantManager().favoriteMerchant(merchantToComplete.getId(), isFavorite, new RBSBaseManager.Listener<Void>() {
						@Override
						public void onSuccess(Void results) {
							onLoginChange(lastIntent);
						}

						@Override
						public void onFailure(RennozoException ex) {
							onLoginChange(lastIntent);
							// Passes false so that a NotAuthorized error here follows the
							// first-error-only refresh rule of handleException.
							handleException(ex, false);
						}
					});
				}
				// Cleared synchronously, before the favorite call returns; the callbacks use only
				// lastIntent, not these fields.
				requestCodeToComplete = null;
				merchantToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEOFFER) {
				if (offerToComplete != null) {
					getRBPApplication().getMerchantManager().favoriteOffer(offerToComplete.getId(), isFavorite, new RBSBaseManager.Listener<Void>() {
						@Override
						public void onSuccess(Void results) {
							onLoginChange(lastIntent);
						}

						@Override
						public void onFailure(RennozoException ex) {
							onLoginChange(lastIntent);
							handleException(ex, false);
						}
					});
				}
				requestCodeToComplete = null;
				offerToComplete = null;
			}
			else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEPRODUCT) {
				if (productToComplete != null) {
					getRBPApplication().getMerchantManager().favoriteProduct(productToComplete.getId(), isFavorite, new RBSBaseManager.Listener<Void>() {
						@Override
						public void onSuccess(Void results) {
							onLoginChange(lastIntent);
						}

						@Override
						public void onFailure(RennozoException ex) {
							onLoginChange(lastIntent);
							handleException(ex, false);
						}
					});
				}
				requestCodeToComplete = null;
				productToComplete = null;
			}
		}
		// Reported once; a later resume without a new login result does not repeat it.
		loginChanged = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stored for every result, not only login ones, and is null when the finished activity
		// returned no data.
		lastIntent = data;
		// REQUEST_CODE_LOGIN marks a login change whatever the result code; the other codes need
		// RESULT_OK.
		if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN) {
			loginChanged = true;
		}
		if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_ACCOUNTINFO && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_REFER && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHOPMERCHANT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			// Extra keys match those that the authenticateFor methods put on the onboarding
			// intent; each cast expects the type stored under that key.
			merchantToComplete = (RBSMerchant) data.getSerializableExtra("merchant");

		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHOPOFFER && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			merchantToComplete = (RBSMerchant) data.getSerializableExtra("merchant");
			offerToComplete = (RBSOffer) data.getSerializableExtra("offer");
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHOPPRODUCT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			merchantToComplete = (RBSMerchant) data.getSerializableExtra("merchant");
			productComparisonToComplete = (RBSProductComparison) data.getSerializableExtra("productComparison");
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHAREMERCHANT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			merchantToComplete = (RBSMerchant) data.getSerializableExtra("merchant");
			sourceLocationToComplete = data.getStringExtra("sourceLocation");
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHAREOFFER && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			offerToComplete = (RBSOffer) data.getSerializableExtra("offer");
			sourceLocationToComplete = data.getStringExtra("sourceLocation");
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_SHAREPRODUCT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			productToComplete = (RBSProduct) data.getSerializableExtra("product");
			sourceLocationToComplete = data.getStringExtra("sourceLocation");
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEMERCHANT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			merchantToComplete = (RBSMerchant) data.getSerializableExtra("merchant");
			// Defaults to true when the extra is absent.
			isFavorite = data.getBooleanExtra("isFavorite", true);
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEOFFER && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			offerToComplete = (RBSOffer) data.getSerializableExtra("offer");
			isFavorite = data.getBooleanExtra("isFavorite", true);
		}
		else if (requestCode == RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEPRODUCT && resultCode == RESULT_OK) {
			loginChanged = true;
			requestCodeToComplete = requestCode;
			productToComplete = (RBSProduct) data.getSerializableExtra("product");
			isFavorite = data.getBooleanExtra("isFavorite", true);
		}
	}
	
	/**
	 * Hook for subclasses, empty here; it runs after a user token refresh in onResume, or when an
	 * application token was obtained while no user token existed.
	 */
	protected void onTokenRefreshed() {

	}	
	
	/**
	 * Hook for subclasses, empty here; it receives the last result intent after a login has been
	 * detected in onResumeFragments.
	 */
	protected void onLoginChange(Intent data) {

	}

	/**
	 * All screens share the single application instance and its managers.
	 */
	public RBPApplication getRBPApplication() {
		return RBPApplication.getInstance();
	}

	/**
	 * Only the positive button runs the listener; cancel just dismisses the dialog, so no login
	 * starts and no action is queued.
	 */
	public void confirmAuthentication(DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(R.string.loginToContinue).setMessage(R.string.loginToContinueMessage).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Each authenticateFor method confirms first, then starts onboarding with a request code that
	 * onActivityResult maps back to the stored payload.
	 */
	public void authenticateForAccountInfo() {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				// The request code must match a branch in onActivityResult; REQUEST_CODE_LOGIN_ACCOUNTINFO
				// and REQUEST_CODE_LOGIN_REFER replay no action.
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_ACCOUNTINFO);
			}
		});
	}

	public void authenticateForRefer() {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_REFER);
			}
		});
	}

	public void authenticateForShop(final RBSMerchant merchant) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				// The extra names here must equal the ones onActivityResult reads back for this
				// request code.
				intent.putExtra("merchant", merchant);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHOPMERCHANT);
			}
		});
	}

	public void authenticateForShop(final RBSMerchant merchant, final RBSOffer offer) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("merchant", merchant);
				intent.putExtra("offer", offer);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHOPOFFER);
			}
		});
	}

	public void authenticateForShop(final RBSMerchant merchant, final RBSProductComparison product) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("merchant", merchant);
				intent.putExtra("productComparison", product);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHOPPRODUCT);
			}
		});
	}

	public void authenticateForShare(final RBSMerchant merchant, final String sourceLocation) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("merchant", merchant);
				intent.putExtra("sourceLocation", sourceLocation);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHAREMERCHANT);
			}
		});
	}

	public void authenticateForShare(final RBSOffer offer, final String sourceLocation) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("offer", offer);
				intent.putExtra("sourceLocation", sourceLocation);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHAREOFFER);
			}
		});
	}

	public void authenticateForShare(final RBSProduct product, final String sourceLocation) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("product", product);
				intent.putExtra("sourceLocation", sourceLocation);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_SHAREPRODUCT);
			}
		});
	}

	public void authenticateForFavorite(final RBSMerchant merchant, final boolean isFavorite) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("merchant", merchant);
				intent.putExtra("isFavorite", isFavorite);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEMERCHANT);
			}
		});
	}

	public void authenticateForFavorite(final RBSOffer offer, final boolean isFavorite) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("offer", offer);
				intent.putExtra("isFavorite", isFavorite);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEOFFER);
			}
		});
	}

	public void authenticateForFavorite(final RBSProduct product, final boolean isFavorite) {
		confirmAuthentication(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPBaseSupportActivity.this, false);
				intent.putExtra("product", product);
				intent.putExtra("isFavorite", isFavorite);
				startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN_FAVORITEPRODUCT);
			}
		});
	}

	/**
	 * With no user token, the action goes through login and is replayed on resume; otherwise the
	 * merchant web screen opens directly. A null merchant does nothing.
	 */
	public void shopNow(RBSMerchant merchant) {
		if (merchant != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForShop(merchant);
			}
			else {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchant);
				startActivity(intent);
			}
		}
	}

	public void shopNow(RBSMerchant merchant, RBSOffer offer) {
		if (merchant != null && offer != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForShop(merchant, offer);
			}
			else {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchant, offer);
				startActivity(intent);
			}
		}
	}

	public void shopNow(RBSMerchant merchant, RBSProductComparison product) {
		// Only the product is required here; the merchant is passed on as given.
		if (product != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForShop(merchant, product);
			}
			else {
				Intent intent = RBPMerchantWebActivity.createStartActivityIntent(this, merchant, product);
				startActivity(intent);
			}
		}
	}

	/**
	 * Same routing as shopNow: without a user token, login comes first and onResumeFragments
	 * shares afterwards.
	 */
	public void share(RBSMerchant merchant, String sourceLocation) {
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			authenticateForShare(merchant, sourceLocation);
		}
		else {
			RBPShareHelper.shareMerchant(this, merchant, sourceLocation);
		}
	}

	public void share(RBSOffer offer, String sourceLocation) {
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			authenticateForShare(offer, sourceLocation);
		}
		else {
			RBPShareHelper.shareOffer(this, offer, sourceLocation);
		}
	}

	public void share(RBSProduct product, String sourceLocation) {
		if (getRBPApplication().getStoreManager().getUserToken() == null) {
			authenticateForShare(product, sourceLocation);
		}
		else {
			RBPShareHelper.shareProduct(this, product, sourceLocation);
		}
	}

	public void favorite(RBSMerchant merchant, boolean isFavorite, RBSBaseManager.Listener<Void> listener) {
		if (merchant != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForFavorite(merchant, isFavorite);
				// The listener is told NotAuthorized at once while the login dialog is showing.
				// The favorite call after login is made later in onResumeFragments with its own
				// listener, so this listener does not hear that result.
				listener.onFailure(getRBPApplication().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()));
			}
			else {
				// With a user token, the listener receives the server result directly.
				getRBPApplication().getMerchantManager().favoriteMerchant(merchant.getId(), isFavorite, listener);
			}
		}
	}

	public void favorite(RBSOffer offer, boolean isFavorite, RBSBaseManager.Listener<Void> listener) {
		if (offer != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForFavorite(offer, isFavorite);
				listener.onFailure(getRBPApplication().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()));
			}
			else {
				getRBPApplication().getMerchantManager().favoriteOffer(offer.getId(), isFavorite, listener);
			}
		}
	}

	public void favorite(RBSProduct product, boolean isFavorite, RBSBaseManager.Listener<Void> listener) {
		if (product != null) {
			if (getRBPApplication().getStoreManager().getUserToken() == null) {
				authenticateForFavorite(product, isFavorite);
				listener.onFailure(getRBPApplication().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()));
			}
			else {
				getRBPApplication().getMerchantManager().favoriteProduct(product.getId(), isFavorite, listener);
			}
		}
	}

	/**
	 * Handles generic app base exception
	 * 
	 * @param exception {@link Exception} to handle
	 * @param alwaysRequireAuthentication if true the user token is refreshed on every authorization error, not only the first one
	 */
	public void handleException(Exception exception, boolean alwaysRequireAuthentication) {
		// Nothing is shown or logged once the activity is finishing.
		if (!isFinishing()) {
			// Stays empty for exceptions other than RennozoException; it is logged as the error
			// code.
			String code = "";
			try {
				if (exception instanceof RennozoException) {
					RennozoException lex = (RennozoException) exception;
					code = Integer.toString(lex.getCode());
					// NotAuthorized errors return early without a dialog or logging. Example: with
					// the flag true and alwaysRequire false, the first error refreshes and clears
					// the flag, and a second error refreshes nothing. With alwaysRequire true,
					// every error refreshes and the flag is left unchanged.
					if (lex.getCode() == RBSErrorType.NotAuthorized.getCode()) {
						boolean forceAuthentication = shouldRequireAuthentication || alwaysRequireAuthentication;
						if(shouldRequireAuthentication && !alwaysRequireAuthentication) {
							shouldRequireAuthentication = false;
						}
						RBSStoreManager storeManager = getRBPApplication().getStoreManager();
						// The refresh needs an existing user token, and its outcome is ignored.
						if (forceAuthentication && storeManager.getUserToken() != null) {
							RBSSessionManager sessionManager = getRBPApplication().getSessionManager();
							sessionManager.refreshToken(storeManager.getUserToken(), true, new RBSBaseManager.Listener<Void>() {
								@Override
								public void onSuccess(Void results) {
								}

								@Override
								public void onFailure(RennozoException ex) {
								}
							});
						}
						return;
					}
				}
			}
			catch (Exception e) {

			}
			// Reached for exceptions other than RennozoException, for codes other than
			// NotAuthorized, and when the check above throws.
			getRBPApplication().getErrorManager().presentExceptionDialog(this, exception);    // present exception in UI

			// code is empty for exceptions other than RennozoException.
			getRBPApplication().getTracker().logEventWithObjectsAndKeys(this, RBPGlobals.RBS_TRACKER_ERROR, "error", code);
			getRBPApplication().getTracker().logException(this, exception);
		}
	}


	/**
	 * Shows the progress of this activity.
	 * 
	 * @param visible true to show the progress, false to hide it once all pending progress requests are done
	 */
	public void showActivityProgress(boolean visible) {
		// Any exception is swallowed, so a failure after the counter update leaves the new count
		// in place.
		try {
			View progressIndicator = findViewById(R.id.progressIndicator);
			if (visible) {
				// Example: two true calls bring the count to 2; one false call leaves 1 and the
				// indicator stays; a second false call reaches 0 and hides it. Extra false calls
				// clamp back to 0.
				activityCount++;
				if (progressIndicator != null) {
					progressIndicator.setVisibility(View.VISIBLE);
				}
				// Toggles the title-bar progress enabled by the window feature in onCreate,
				// alongside the layout's own indicator.
				super.setProgressBarIndeterminateVisibility(true);
			}
			else {
				activityCount--;
				if (activityCount <= 0) {
					activityCount = 0;
					if (progressIndicator != null) {
						progressIndicator.setVisibility(View.GONE);
					}
					super.setProgressBarIndeterminateVisibility(false);
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Each call returns a new, empty map.
	 */
	public Map<Object, Object> getTrackerMap() {
		return new HashMap<Object, Object>();
	}

	public void backClicked(View view) {
		finish();
	}

	public void couponCodeClicked(View view) {
		// The view's tag must hold the code as a String; a null or empty tag copies nothing and
		// shows no toast.
		String couponCode = (String) view.getTag();
		if (couponCode != null && couponCode.length() > 0) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("couponCode", couponCode);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show();
		}
	}

    public void contactUsClicked (View view)
    {
        // A mailto URI addressed to the support email, offered through a chooser so the user picks
        // the mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void supportPhoneClicked (View view)
    {
        // The phone number is trimmed before being put in the tel: URI; ACTION_DIAL opens the
        // dialer without placing the call.
        String uri = "tel:" + RBPApplication.getInstance().getSupportPhone().trim() ;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void supportEmailClicked (View view)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public void supportLinkClicked (View view)
    {
        // A null support URL does nothing.
        String url = RBPApplication.getInstance().getSupportUrl();
        if (url != null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

	/**
	 * Resolves the theme's themeName attribute and reports true for the dialog or tablet theme
	 * string. RBPBaseDialogActivity uses this in onStart to decide whether to resize its window.
	 */
	public boolean isTablet() {
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.themeName, outValue, true);
		return (outValue.resourceId == R.string.dialog || outValue.resourceId == R.string.tablet);
	}
}
