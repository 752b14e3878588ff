package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One accepted referral, as listed by RBSUserManager.referrals.
 */
public class RBSReferral implements Serializable {
	/**
	 * The id of the referral that was accepted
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
	 * The email of the referral that was accepted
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
	 * The date the referral was accepted.
	 */
	@JsonProperty("accepted_date")
	public void setDateAccepted(Calendar dateAccepted) {
		this.dateAccepted = dateAccepted;
	}
	public Calendar getDateAccepted() {
		return dateAccepted;
	}
	private Calendar dateAccepted;

	/**
	 * Unknown JSON keys are dropped here.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
