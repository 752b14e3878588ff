package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Account profile built by Jackson from the server's JSON. Each setter's annotation names the JSON
 * key it reads. The class is Serializable, so every field type it holds must be Serializable too,
 * including RBSCashbackOverview.
 */
public class RBSAccount implements Serializable {
	/**
	 * Unique ID of the user.
	 */
	@JsonProperty
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	private String id;

	/**
	 * The email of the user.
	 */
	@JsonProperty
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}
	private String email;

	/**
	 * The referral url for the user.
	 */
	@JsonProperty("referral_url")
	public void setReferralUrl(String referralUrl) {
		this.referralUrl = referralUrl;
	}
	public String getReferralUrl() {
		return referralUrl;
	}
	private String referralUrl;

	/**
	 * The referral code for the user.
	 */
	@JsonProperty("referral_code")
	public void setReferralCode(String referralCode) {
		this.referralCode = referralCode;
	}
	public String getReferralCode() {
		return referralCode;
	}
	private String referralCode;

	/**
	 * The referrer of the user, if any.
	 */
	@JsonProperty
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	public String getReferrer() {
		return referrer;
	}
	private String referrer;

	/**
	 * The country code of the user.
	 */
	@JsonProperty("country_code")
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getCountryCode() {
		return countryCode;
	}
	private String countryCode;

	/**
	 * The url stub of the user.
	 */
	@JsonProperty("url_stub")
	public void setUrlStub(String urlStub) {
		this.urlStub = urlStub;
	}
	public String getUrlStub() {
		return urlStub;
	}
	private String urlStub;

	/**
	 * Custom identifier.
	 */
	@JsonProperty("custom_identifer")
	public void setCustomIdentifier(String customIdentifier) {
		this.customIdentifier = customIdentifier;
	}
	public String getCustomIdentifier() {
		return customIdentifier;
	}
	private String customIdentifier;

	/**
	 * Customer parent identifier.
	 */
	@JsonProperty("customer_parent_identifer")
	public void setCustomerParentIdentifier(String customerParentIdentifier) {
		this.customerParentIdentifier = customerParentIdentifier;
	}
	public String getCustomerParentIdentifier() {
		return customerParentIdentifier;
	}
	private String customerParentIdentifier;

	/**
	 * Customer referrer identifier.
	 */
	@JsonProperty("customer_referrer_identifer")
	public void setCustomerReferrerIdentifier(String customerReferrerIdentifier) {
		this.customerReferrerIdentifier = customerReferrerIdentifier;
	}
	public String getCustomerReferrerIdentifier() {
		return customerReferrerIdentifier;
	}
	private String customerReferrerIdentifier;

	/**
	 * Custom Role if set.
	 */
	@JsonProperty("custom_role")
	public void setCustomRole(String customerRole) {
		this.customerRole = customerRole;
	}
	public String getCustomRole() {
		return customerRole;
	}
	private String customerRole;

	/**
	 * The current selection of weekly deals email subscriptions for this user.
	 */
	@JsonProperty("weekly_deals")
	public void setWeeklyDeals(boolean weeklyDeals) {
		this.weeklyDeals = weeklyDeals;
	}
	public boolean isWeeklyDeals() {
		return weeklyDeals;
	}
	private boolean weeklyDeals;

	/**
	 * The current selection of shopping reminder email subscriptions for this user.
	 */
	@JsonProperty("shopping_reminder")
	public void setShoppingReminder(boolean shoppingReminder) {
		this.shoppingReminder = shoppingReminder;
	}
	public boolean isShoppingReminder() {
		return shoppingReminder;
	}
	private boolean shoppingReminder;

	/**
	 * The current selection of monthly balance email subscriptions for this user.
	 */
	@JsonProperty("monthly_balance")
	public void setMonthlyBalance(boolean monthlyBalance) {
		this.monthlyBalance = monthlyBalance;
	}
	public boolean isMonthlyBalance() {
		return monthlyBalance;
	}
	private boolean monthlyBalance;

	/**
	 * The current selection of monthly payment email subscriptions for this user.
	 */
	@JsonProperty("monthly_payment")
	public void setMonthlyPayment(boolean monthlyPayment) {
		this.monthlyPayment = monthlyPayment;
	}
	public boolean isMonthlyPayment() {
		return monthlyPayment;
	}
	private boolean monthlyPayment;

	/**
	 * The current selection of rewards problem email subscriptions for this user.
	 */
	@JsonProperty("rewards_problem")
	public void setRewardsProblem(boolean rewardsProblem) {
		this.rewardsProblem = rewardsProblem;
	}
	public boolean isRewardsProblem() {
		return rewardsProblem;
	}
	private boolean rewardsProblem;

	/**
	 * Overview of the user's cashback.
	 */
	@JsonProperty("cashback")
	public void setCashback(RBSCashbackOverview cashback) {
		this.cashback = cashback;
	}
	public RBSCashbackOverview getCashback() {
		return cashback;
	}
	private RBSCashbackOverview cashback;

	private Calendar created;

	public RBSAccount() {
		created = Calendar.getInstance();
	}

	/**
	 * Jackson calls this for every JSON key that has no matching setter. The empty body drops the
	 * key, so new server fields do not make deserialization fail.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
