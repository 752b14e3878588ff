/*
 * Holds one offer from JSON, linked to its merchant only by the merchant_id string. Offer types
 * arrive as a list, and getOfferType collapses them to a single label. end_date is parsed with
 * RBSNullableCalendarDeserializer, while start_date uses Jackson's default Calendar handling.
 * Unknown keys are dropped.
 */
package com.cyvofen.android.sdk.managers.merchant;

import com.cyvofen.android.sdk.managers.RBSNullableCalendarDeserializer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class RBSOffer implements Serializable {

    private String id;
    private String merchantId;
    private String name;
    /**
     * Order matters, because getOfferType reads only index 0.
     */
    private List<RBSOfferType> offerTypes;
    private String clickUrl;
    /**
     * Dates are stored as given, and nothing here checks that the start comes before the end.
     */
    private Calendar startDate;
    private Calendar endDate;
    private String code;
    private boolean favorite;

    @JsonProperty()
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @JsonProperty("offer_types")
    public void setOfferTypes(List<RBSOfferType> offerTypes) {
        this.offerTypes = offerTypes;
    }

    public List<RBSOfferType> getOfferTypes() {
        return offerTypes;
    }

    /**
     * A null or empty list yields "Deal"; otherwise the first entry's name is returned, so types
     * [A, B] give A's name. If that first name is null, null is returned rather than "Deal".
     */
    public String getOfferType() {

        if (offerTypes != null && offerTypes.size() > 0) {
            return offerTypes.get(0).getName();
        }

        return "Deal";
    }

    @JsonProperty()
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @JsonProperty("merchant_id")
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    @JsonProperty("click_url")
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    @JsonProperty("start_date")
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    @JsonProperty("end_date")
    @JsonDeserialize(using = RBSNullableCalendarDeserializer.class)
    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    @JsonProperty()
    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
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
