/*
 * Holds one merchant read from JSON by Jackson 1.x (org.codehaus) and kept as a Java-serializable
 * value. Each setter is bound to a JSON key, snake_case where a name is given and the bean name
 * otherwise. A few getters derive values rather than return fields: the sort name falls back to
 * the display name, the logo URL is checked through an Android Uri parsed on demand, and the
 * cashback type decides flat rate versus percentage. Unknown keys are swallowed so extra fields in
 * the payload do not break parsing.
 */
package com.cyvofen.android.sdk.managers.merchant;

import android.net.Uri;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSMerchant implements Serializable {

    private String id;
    private String name;
    private String sortname;
    private String logoURL;
    /**
     * Cached parse of logoURL. It is transient, so Java serialization skips it and getLogoURL
     * rebuilds it after a round trip.
     */
    private transient Uri logoUri;
    private String description;
    private double cashbackHigh;
    private double cashbackLow;
    /**
     * Starts true, so a payload without cashback_varies reads as varying.
     */
    private boolean cashbackVaries = true;
    private String programURL;
    private int dealCount;
    private int favoriteOffersCount;
    private String termsAndConditions;
    private boolean favorite;
    private boolean tracking;
    private String cashbackType;
    private int rowId;

    @JsonProperty()
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSortname(String sortname) {
        this.sortname = sortname;
    }

    /**
     * Returns name when no sort name was set, so it is null only if both are null.
     */
    public String getSortname() {
        return sortname == null ? name : sortname;
    }

    @JsonProperty()
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @JsonProperty()
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Clears the cached Uri so the next getLogoURL parses the new string instead of reusing the
     * old result.
     */
    @JsonProperty("logo_url")
    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
        this.logoUri = null;
    }

    /**
     * Parses lazily and keeps the result, and returns the raw string only when the parsed Uri has
     * a host. For example, a relative path such as /img/logo.png parses with a null host, so this
     * returns null. A null logoURL returns null without parsing.
     */
    public String getLogoURL() {

        if (logoUri == null && logoURL != null) {
            logoUri = Uri.parse(logoURL);
        }

        return (logoUri != null && logoUri.getHost() != null) ? logoURL : null;
    }

    @JsonProperty("url")
    public void setProgramURL(String programURL) {
        this.programURL = programURL;
    }

    public String getProgramURL() {
        return programURL;
    }

    @JsonProperty("cashback_high")
    public void setCashbackHigh(double cashbackHigh) {
        this.cashbackHigh = cashbackHigh;
    }

    public double getCashbackHigh() {
        return cashbackHigh;
    }

    @JsonProperty("cashback_low")
    public void setCashbackLow(double cashbackLow) {
        this.cashbackLow = cashbackLow;
    }

    public double getCashbackLow() {
        return cashbackLow;
    }

    @JsonProperty("offers_count")
    public void setDealCount(int dealCount) {
        this.dealCount = dealCount;
    }

    public int getDealCount() {
        return dealCount;
    }

    @JsonProperty("terms_and_conditions")
    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    @JsonProperty()
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @JsonProperty("favorite_offers_count")
    public void setFavoriteOffersCount(int favoriteOffersCount) {
        this.favoriteOffersCount = favoriteOffersCount;
    }

    public int getFavoriteOffersCount() {
        return favoriteOffersCount;
    }

    @JsonProperty("android_tracking")
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    @JsonProperty("cashback_type")
    public void setCashbackType(String cashbackType) {
        this.cashbackType = cashbackType;
    }

    public String getCashbackType() {
        return cashbackType;
    }

    /**
     * Exact, case-sensitive match, so null or any other spelling counts as not flat rate.
     */
    public boolean isCashbackFlatRate() {
        return "flat_rate".equals(cashbackType);
    }

    /**
     * True for every value other than "flat_rate", including a null cashback type.
     */
    public boolean isCashbackPercentage() {
        return !isCashbackFlatRate();
    }

    @JsonProperty("cashback_varies")
    public void setCashbackVaries(boolean cashbackVaries) {
        this.cashbackVaries = cashbackVaries;
    }

    public boolean isCashbackVaries() {
        return cashbackVaries;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getRowId() {
        return rowId;
    }


    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }
}
