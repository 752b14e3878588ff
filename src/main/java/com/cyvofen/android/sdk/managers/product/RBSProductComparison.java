/*
 * One merchant's listing of a product, with a price and a cashback rate read from the key
 * cash_back. From these it derives the cashback amount and the price after cashback.
 */
package com.cyvofen.android.sdk.managers.product;

import java.io.Serializable;
import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSProductComparison implements Serializable {

    private String id;
    private String merchantId;
    private String name;
    private String url;
    private String logoUrl;
    private BigDecimal retailPrice;
    private BigDecimal price;
    /**
     * A percentage, not a fraction: 5 means 5 percent, since getDiscount divides by 100.
     */
    private double cashback;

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

    @JsonProperty()
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @JsonProperty()
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @JsonProperty("logo_url")
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    @JsonProperty("retail_price")
    public void setRetailPrice(BigDecimal retailPrice) {
        this.retailPrice = retailPrice;
    }
    public BigDecimal getRetailPrice() {
        return retailPrice;
    }

    @JsonProperty()
    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    public BigDecimal getPrice() {
        return price;
    }

    @JsonProperty("cash_back")
    public void setCashback(double cashback) {
        this.cashback = cashback;
    }

    public double getCashback() {
        return cashback;
    }

    /**
     * Requires price to be set, because it is dereferenced here. The rate passes through a double
     * before becoming a BigDecimal, and the result is not rounded. For example, price 20.00 with
     * cashback 5 gives 20.00 times 0.05, about 1.00.
     */
    public BigDecimal getDiscount() {
        return price.multiply(new BigDecimal(cashback / 100));
    }

    /**
     * Price minus getDiscount, with the same requirement that price is set. Continuing the
     * example, 20.00 at 5 percent gives about 19.00.
     */
    public BigDecimal getDiscountedPrice() {
        return price.subtract(getDiscount());
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }
}
