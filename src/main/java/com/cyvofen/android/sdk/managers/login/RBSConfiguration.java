/*
 * Holds the configuration object that the session manager fetches from the updates endpoint.
 * Jackson fills it through annotated setters that map snake_case JSON keys to fields. The nested
 * geolocation block becomes its own object. The session manager stores the whole object and reads
 * the merchant categories value when it builds the database download URL.
 */
package com.cyvofen.android.sdk.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSConfiguration implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * downloadDatabases appends this value as a path to a fixed host and fetches the
     * gzip-compressed file found there into the database temp path.
     */
    private String merchantCategories;
    private String contactEmail;
    private String contactPhone;
    private String privacyUrl;
    private String contactUrl;
    private String termsConditionsUrl;
    private String referConditionsUrl;

    private RBSGeolocationConfiguration geolocation;

    /**
     * The JSON key is plural (merchants_categories) while the field is not, so renaming either one
     * breaks the binding.
     */
    @JsonProperty("merchants_categories")
    public void setMerchantCategories(String merchantCategories) {
        this.merchantCategories = merchantCategories;
    }

    public String getMerchantCategories() {
        return this.merchantCategories;
    }

    @JsonProperty("contact_email")
    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    @JsonProperty("contact_phone")
    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactPhone() {
        return this.contactPhone;
    }

    @JsonProperty("privacy_url")
    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getPrivacyUrl() {
        return this.privacyUrl;
    }

    @JsonProperty("contact_url")
    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getContactUrl() {
        return this.contactUrl;
    }

    @JsonProperty("terms_conditions_url")
    public void setTermsConditionsUrl(String termsConditionsUrl) {
        this.termsConditionsUrl = termsConditionsUrl;
    }

    public String getTermsConditionsUrl() {
        return this.termsConditionsUrl;
    }

    @JsonProperty("refer_conditions_url")
    public void setReferConditionsUrl(String referConditionsUrl) {
        this.referConditionsUrl = referConditionsUrl;
    }

    public String getReferConditionsUrl() {
        return this.referConditionsUrl;
    }

    /**
     * No name is given, so Jackson derives the key from the setter and reads the nested object
     * from geolocation.
     */
    @JsonProperty
    public void setGeolocation(RBSGeolocationConfiguration geolocation) {
        this.geolocation = geolocation;
    }

    public RBSGeolocationConfiguration getGeolocation() {
        return this.geolocation;
    }

    /**
     * Any JSON key that has no mapped setter arrives here and is dropped instead of being bound.
     */
    @JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
