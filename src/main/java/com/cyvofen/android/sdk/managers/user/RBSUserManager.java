/*
 * Wraps the user endpoints (fetch account, register, list cashback, list referrals, update
 * account) as asynchronous calls that answer through a Listener. Every method except the two
 * register overloads first checks the stored user token and, when it is missing, fails through the
 * listener without sending anything. Requests go through the shared RBSHttpManager, which decodes
 * each response body into a list of the type named by the TypeReference. Results are passed to
 * executeOnMain and errors to failOnMain. The list calls wrap the list, record count and links in
 * an RBSPagedResponse, and a later call can continue paging by passing a URL back as nextPageUrl.
 */
package com.cyvofen.android.sdk.managers.user;

import android.content.Context;

import com.android.volley.Request;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class RBSUserManager extends RBSBaseManager {

	private static String USER_URI = "users";
	private static String ACCOUNT_URI = "account";
	/**
	 * Format template whose %s is filled with the account id in referrals; for example, id "42"
	 * gives "users/42/referrals".
	 */
	private static String REFERRALS_URI = USER_URI + "/%s/referrals";
	private static String CASHBACK_URI = "cashback";

	/**
	 * Status names compared in cashback. "total" matches none of the filter branches there, so
	 * passing it sends no status parameter.
	 */
	public static String CashbackTotal = "total";
	public static String CashbackEarned = "earned";
	public static String CashbackPending = "pending";
	public static String CashbackPaid = "paid";

	private Context context;
	/**
	 * Supplies the user token checked before the authenticated calls and the referral code added
	 * during registration.
	 */
	private RBSStoreManager storeManager;
	private RBSHttpManager httpManager;
	private RennozoErrorManager errorManager;

	public RBSUserManager(final Context context, final RBSHttpManager httpManager, final RBSStoreManager storeManager, final RennozoErrorManager errorManager) {
		super();
		this.context = context;
		this.httpManager = httpManager;
		this.storeManager = storeManager;
		this.errorManager = errorManager;
	}

	/**
	 * @brief Gets the account for the user.
	 * @param listener
	 * @return void
	 */

	public void account(final Listener<RBSAccount> listener) {
		// With no token, onFailure is called directly on the caller's thread with a NotAuthorized
		// exception, not through failOnMain, and no request is made.
		if (storeManager.getUserToken() == null) {
			listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		final String uri = ACCOUNT_URI;
		final Map<String, String> params = new HashMap<String, String>();
		// The account endpoint is decoded as a list even though only one account is used;
		// onSuccess below picks the first element.
		httpManager.executeRequest(uri, Request.Method.GET, params, new RBSHttpManager.Listener<List<RBSAccount>>() {

			private void onRequestSucceeded(final RBSAccount result) {
				executeOnMain(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(result);
					}
				});
			}

			private void onException(final RennozoException ex) {
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(final List<RBSAccount> result, final int records, final Map<String, String> links) {
				// An empty list is still reported as success with a null account, so listeners
				// must handle null rather than expect onFailure.
				if (result.size() > 0) {
					onRequestSucceeded(result.get(0));
				}
				else {
					onRequestSucceeded(null);
				}
			}

			@Override
			public void onFailure(final RennozoException ex) {
				onException(ex);
			}
		}, new TypeReference<List<RBSAccount>>() {
		}, true);

	}

	/**
	 * @brief Registers a new user.
	 * @param user Email of the User.
	 * @param password Password of the User.
	 * @param customFields Additional fields sent with the registration.
	 * @param listener
	 * @return void
	 */
	 
	public void register(final String user, final String password, final Map<String, String> customFields, final Listener<Void> listener) {
		// All parameter building, including the referral-code lookup, happens inside the Runnable
		// given to executeAsync. The decoded account list is discarded, and success always
		// delivers null.
		executeAsync(new Runnable() {

			private void onRequestSucceeded() {
				executeOnMain(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(null);
					}
				});
			}

			private void onException(final RennozoException ex) {
				failOnMain(listener, ex);
			}

			@Override
			public void run() {

				final String uri = USER_URI;
				final Map<String, String> params = new HashMap<String, String>();
				// Parameters are filled in order: email and password, then custom fields, then
				// referrer. A custom field named "email" or "password" therefore overwrites these
				// values, and a stored referral code overwrites any custom "referrer".
				params.put("email", user);
				params.put("password", password);
				if(customFields != null)
				{
					Iterator<String> fieldNames = customFields.keySet().iterator();
					while(fieldNames.hasNext())
					{
						String fieldName = fieldNames.next();
						String fieldValue = customFields.get(fieldName);
						// Custom fields with null values are left out instead of being sent as
						// empty parameters.
						if(fieldValue != null)
						{
							params.put(fieldName, fieldValue);
						}
					}
				}
				// The "referrer" parameter is added only when the store returns a non-null code.
				final String referralCode = storeManager.getReferralCodeIfNeeded();
				if (referralCode != null) {
					params.put("referrer", referralCode);
				}
				
				httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<List<RBSAccount>>() {
					@Override
					public void onSuccess(final List<RBSAccount> result, final int records, final Map<String, String> links) {
						onRequestSucceeded();
					}

					@Override
					public void onFailure(final RennozoException ex) {
						onException(ex);
					}
				}, new TypeReference<List<RBSAccount>>() {
				}, true);
			}
		});
	}
	
	/**
	 * Same as the four-argument register with no custom fields.
	 */
	public void register(final String user, final String password, final Listener<Void> listener) {
		register(user, password, null, listener);
	}

	/**
	 * @brief Gets a list of cashback rewards.
	 * @param nextPageUrl If nextPageUrl is set, all other arguments are not used.
	 * @param status Status indicates the status of rewards you would like to be returned (Available values: earned, pending, paid)
	 * @param listener
	 * @return void
	 */
	 
	public void cashback(final String nextPageUrl, final String status, final Listener<RBSPagedResponse<List<RBSCashback>>> listener) {
		if (storeManager.getUserToken() == null) {
			listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		// A given nextPageUrl replaces the base path entirely, and the status argument is then
		// ignored because the filter below is only added on the first page.
		final String uri = nextPageUrl == null ? CASHBACK_URI : nextPageUrl;
		final Map<String, String> params = new HashMap<String, String>();

		if (nextPageUrl == null) {
			// Only "earned", "paid" and "pending" add a filter. A null status, "total" or any
			// other string leaves params empty, so the request carries no status parameter.
			if (CashbackEarned.equals(status)) {
				params.put("status", "earned");
			}
			else if (CashbackPaid.equals(status)) {
				params.put("status", "paid");
			}
			else if (CashbackPending.equals(status)) {
				params.put("status", "pending");
			}
		}

		httpManager.executeRequest(uri, Request.Method.GET, params, new RBSHttpManager.Listener<List<RBSCashback>>() {

			private void onRequestSucceeded(final RBSPagedResponse<List<RBSCashback>> result) {
				executeOnMain(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(result);
					}
				});
			}

			private void onException(final RennozoException ex) {
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(final List<RBSCashback> result, final int records, final Map<String, String> links) {
				// The record count and links from the HTTP manager are passed through unchanged
				// into the paged response that the listener receives.
				final RBSPagedResponse<List<RBSCashback>> response = new RBSPagedResponse<List<RBSCashback>>(result, records, links);
				onRequestSucceeded(response);
			}

			@Override
			public void onFailure(final RennozoException ex) {
				onException(ex);
			}
		}, new TypeReference<List<RBSCashback>>() {
		}, true);
	}

	/**
	 * @brief Gets a list of referrals.
	 * @param nextPageUrl If nextPageUrl is set, all other arguments are not used.
	 * @param account This account information
	 * @param listener
	 * @return void

	 */
	public void referrals(final String nextPageUrl, final RBSAccount account, final Listener<RBSPagedResponse<List<RBSReferral>>> listener) {
		if (storeManager.getUserToken() == null) {
			listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		// The account is only read when nextPageUrl is null. A null account therefore works for
		// later pages but throws a NullPointerException when building the first-page URI.
		final String uri = nextPageUrl == null ? String.format(REFERRALS_URI, account.getId()) : nextPageUrl;
		final Map<String, String> params = new HashMap<String, String>();
		httpManager.executeRequest(uri, Request.Method.GET, params, new RBSHttpManager.Listener<List<RBSReferral>>() {

			private void onRequestSucceeded(final RBSPagedResponse<List<RBSReferral>> result) {
				executeOnMain(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(result);
					}
				});
			}

			private void onException(final RennozoException ex) {
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(final List<RBSReferral> result, final int records, final Map<String, String> links) {
				final RBSPagedResponse<List<RBSReferral>> response = new RBSPagedResponse<List<RBSReferral>>(result, records, links);
				onRequestSucceeded(response);
			}

			@Override
			public void onFailure(final RennozoException ex) {
				onException(ex);
			}
		}, new TypeReference<List<RBSReferral>>() {
		}, true);
	}

	/**
	 * @brief Updates an account.
	 * @param updates Map of strings of account fields to update.
	 * @param listener
	 * @return void

	 */
	
	public void updateAccount(final Map<String, String> updates, final Listener<RBSAccount> listener) {
		if (storeManager.getUserToken() == null) {
			listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		final String uri = ACCOUNT_URI;
		// The updates map is handed straight to the PUT request as its parameters; this method
		// neither checks nor filters its keys or values.
		httpManager.executeRequest(uri, Request.Method.PUT, updates, new RBSHttpManager.Listener<List<RBSAccount>>() {

			private void onRequestSucceeded(final RBSAccount result) {
				executeOnMain(new Runnable() {

					@Override
					public void run() {
						listener.onSuccess(result);
					}
				});
			}

			private void onException(final RennozoException ex) {
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(final List<RBSAccount> result, final int records, final Map<String, String> links) {
				// As in account, the first decoded account is returned, and an empty response
				// gives success with null.
				if (result.size() > 0) {
					onRequestSucceeded(result.get(0));
				}
				else {
					onRequestSucceeded(null);
				}
			}

			@Override
			public void onFailure(final RennozoException ex) {
				onException(ex);
			}
		}, new TypeReference<List<RBSAccount>>() {
		}, true);
	}

}
