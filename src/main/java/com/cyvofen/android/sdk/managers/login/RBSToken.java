/*
 * Receives an OAuth2 token response through Jackson's annotated setters. Unknown JSON fields are
 * swallowed, so extra fields from the server do not fail parsing.
 */
package com.cyvofen.android.sdk.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * OAuth2 token filled by Jackson. The expiry is kept as an absolute time, taken when expires_in
 * arrives, so isExpired stays right after the token is stored and read back.
 */
public class RBSToken implements Serializable {

	private String accessToken;
	private String refreshToken;
	/**
	 * Absolute expiry in epoch milliseconds; 0 means expires_in never arrived.
	 */
	private long expiresAt;

	@JsonProperty("access_token")
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAccessToken() {
		return accessToken;
	}

	@JsonProperty("refresh_token")
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}

	@JsonProperty("expires_in")
	public void setExpiresIn(long expiresIn) {
		// Seconds are turned into milliseconds from the moment of parsing, e.g. expires_in 3600
		// read at time T gives expiresAt T + 3,600,000.
		this.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
	}

	/**
	 * A token without expires_in never expires.
	 */
	public boolean isExpired() {
		return expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
	}

	/**
	 * Accepts and drops every field not mapped above, so Jackson does not reject the response for
	 * them.
	 */
	@JsonAnySetter()
	public void handleUnknown(String key, Object value) { }

}
