// Stand-in for Google Maps' map: draws nothing, records the circles and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<CircleOptions> circles = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap() {
    }

    public void clear() {
        circles.clear();
    }

    /**
     * Does nothing; no my-location layer exists here.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        this.camera = update;
    }

    /**
     * Returns nothing, unlike the real addCircle, which returns the drawn Circle.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
