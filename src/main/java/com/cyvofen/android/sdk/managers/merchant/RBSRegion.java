/*
 * Describes a circular area read from JSON: a nested center object parsed into RBSRegionLocation,
 * a radius, and a geohash string. The fields are package-private, so classes in this package can
 * read them without the getters.
 */
package com.cyvofen.android.sdk.managers.merchant;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSRegion {

    RBSRegionLocation center;
    double radius;
    String geohash;

    @JsonProperty()
    public void setCenter(RBSRegionLocation center) {
        this.center = center;
    }

    public RBSRegionLocation getCenter() {
        return center;
    }

    @JsonProperty()
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    @JsonProperty()
    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }

    public String getGeohash() {
        return geohash;
    }

    @JsonAnySetter()
    public void handleUnknown(String key, Object value) {
        // Unknown JSON properties are ignored.
    }
}
