// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API): draws nothing,
// keeps the markers it is given (getMarkers) and the camera position it is moved to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    /** The camera position last moved to, or null if the camera was never moved. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers added since the last clear(), oldest first. */
    public List<MarkerOptions> getMarkers() {
        return new ArrayList<>(markers);
    }
}
