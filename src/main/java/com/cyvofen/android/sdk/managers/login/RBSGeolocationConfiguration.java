/*
 * Holds the geolocation settings nested under the configuration's geolocation key, which Jackson
 * binds from snake_case JSON keys onto double fields.
 */
package com.cyvofen.android.sdk.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class RBSGeolocationConfiguration implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * These are primitive doubles, so any key missing from the JSON leaves its field at 0.0 rather
     * than null.
     */
    private double regionRadius;
    private double placeRadius;
    private double searchRadius;
    private double minDistance;
    private double minTime;

    @JsonProperty("search_radius")
    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public double getSearchRadius() {
        return this.searchRadius;
    }

    /**
     * The JSON keys use the longer names: min_distance_between_notifications fills minDistance and
     * min_time_between_notifications fills minTime. This class fixes no unit for either.
     */
    @JsonProperty("min_distance_between_notifications")
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public double getMinDistance() {
        return this.minDistance;
    }

    @JsonProperty("min_time_between_notifications")
    public void setMinTime(double minTime) {
        this.minTime = minTime;
    }

    public double getMinTime() {
        return minTime;
    }

    @JsonProperty("region_radius")
    public void setRegionRadius(double regionRadius) {
        this.regionRadius = regionRadius;
    }

    public double getRegionRadius() {
        return this.regionRadius;
    }

    @JsonProperty("place_radius")
    public void setPlaceRadius(double placeRadius) {
        this.placeRadius = placeRadius;
    }

    public double getPlaceRadius() {
        return this.placeRadius;
    }

    /**
     * Unrecognized keys are accepted here and discarded.
     */
    @JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
