/*
 * Bean for one offer type, filled by Jackson. The empty @JsonProperty binds the JSON field "name",
 * and any other field is ignored.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Offer type, an element of an offer's offer_types.
 */
public class RBSOfferType implements Serializable {

	private String name;

	@JsonProperty()
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	/**
	 * Drops unmapped fields so Jackson does not fail on them.
	 */
	@JsonAnySetter()
	public void handleUnknown(String key, Object value) { }

}
