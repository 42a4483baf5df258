// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services
// location): the device's last location, from the setting LocationServices describes.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationServices.deviceLocation();
    }
}
