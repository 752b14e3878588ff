/*
 * Top-level wrapper that Jackson fills from a payload whose "response" key holds an array of
 * merchant objects. getMerchants returns null if that key is absent.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSMerchantsResponse {

    private List<RBSMerchant> merchants;

    @JsonProperty("response")
    public void setMerchants(List<RBSMerchant> merchants) {
        this.merchants = merchants;
    }

    public List<RBSMerchant> getMerchants() {
        return merchants;
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }


}
