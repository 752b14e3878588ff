/*
 * Holds one physical location of a merchant read from JSON, joined to the merchant by the
 * merchant_id string. Keys follow two naming styles. merchant_id and origin_id are snake_case,
 * while the unnamed @JsonProperty setters bind to bean names, so the dates are read from
 * createdDate and updatedDate.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSPlace implements Serializable {

    private String id;
    private String merchantId;
    private String originId;
    /**
     * These are primitive doubles, so a missing latitude or longitude reads as 0.0 rather than
     * null and cannot be told apart from a real zero coordinate.
     */
    private double latitude;
    private double longitude;
    private Calendar createdDate;
    private Calendar updatedDate;

    @JsonProperty()
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @JsonProperty("merchant_id")
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    @JsonProperty("origin_id")
    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getOriginId() {
        return originId;
    }

    @JsonProperty()
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @JsonProperty()
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @JsonProperty()
    public void setCreatedDate(Calendar createdDate) {
        this.createdDate = createdDate;
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    @JsonProperty()
    public void setUpdatedDate(Calendar updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Calendar getUpdatedDate() {
        return updatedDate;
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }
}
