/*
 * Holds one product from JSON together with its per-merchant listings, each parsed into
 * RBSProductComparison. Prices are BigDecimal and stay null when the payload omits them.
 * merchant_count is read on its own, and nothing here ties it to the size of the merchants list.
 * Unknown keys are dropped so extra fields do not fail parsing.
 */
package com.cyvofen.android.sdk.managers.product;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSProduct implements Serializable {

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private int merchantCount;
    /**
     * Lowest and highest price as sent in the payload; this class does not compute them from
     * merchants.
     */
    private BigDecimal priceMin;
    private BigDecimal priceMax;
    /**
     * Bound to the JSON key "merchants". Each element is deserialized as RBSProductComparison, and
     * the list is null when the key is absent.
     */
    private List<RBSProductComparison> merchants;
    private boolean favorite;

    @JsonProperty()
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @JsonProperty()
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @JsonProperty()
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @JsonProperty("image_url")
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @JsonProperty("merchant_count")
    public void setMerchantCount(int merchantCount) {
        this.merchantCount = merchantCount;
    }

    public int getMerchantCount() {
        return merchantCount;
    }

    @JsonProperty("price_min")
    public void setPriceMin(BigDecimal priceMin) {
        this.priceMin = priceMin;
    }
    public BigDecimal getPriceMin() {
        return priceMin;
    }

    @JsonProperty("price_max")
    public void setPriceMax(BigDecimal priceMax) {
        this.priceMax = priceMax;
    }
    public BigDecimal getPriceMax() {
        return priceMax;
    }

    @JsonProperty()
    public void setMerchants(List<RBSProductComparison> merchants) {
        this.merchants = merchants;
    }

    public List<RBSProductComparison> getMerchants() {
        return merchants;
    }

    @JsonProperty()
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }


}
