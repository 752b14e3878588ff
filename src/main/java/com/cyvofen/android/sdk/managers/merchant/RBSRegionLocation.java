/*
 * Latitude and longitude pair read from the short JSON keys lat and lon, used as the center of
 * RBSRegion. An absent key leaves the coordinate at 0.0.
 */
package com.cyvofen.android.sdk.managers.merchant;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSRegionLocation {

    private double latitude;
    private double longitude;

    @JsonProperty("lat")
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @JsonProperty("lon")
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }
}
