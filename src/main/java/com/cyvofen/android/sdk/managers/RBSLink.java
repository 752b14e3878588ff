/*
 * Serializable data object for a link record read from JSON by Jackson, with snake_case keys
 * mapped onto camelCase setters.
 */
package com.cyvofen.android.sdk.managers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSLink implements Serializable  {

	private String id;
	private String shortCode;
	private String url;
	private String merchantId;
	private String source;

	/**
	 * An empty name makes Jackson take the property name from the setter, here "id".
	 */
	@JsonProperty()
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}

	@JsonProperty("short_code")
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	public String getShortCode() {
		return shortCode;
	}

	@JsonProperty()
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}

	@JsonProperty("merchant_id")
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	public String getMerchantId() {
		return merchantId;
	}

	@JsonProperty()
	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return source;
	}

	/**
	 * Swallows any JSON key that has no setter, so extra server fields do not make deserialization
	 * fail.
	 */
	@JsonAnySetter()
	public void handleUnknown(String key, Object value) { }

}
