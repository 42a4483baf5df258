// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location).
// The device's location comes from a setting on this machine: the Java system property
// "stubs.location" = "lat,lng" in decimal degrees (e.g. "-33.8688,151.2093"), reported as a fix
// from the "fused" provider with an accuracy of 10 m. With the property unset (or unreadable)
// the device has no location: getLastLocation gives null and no update is delivered.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final String LOCATION_PROPERTY = "stubs.location";

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }

    /** The location the setting gives now, or null when there is none. */
    static Location deviceLocation() {
        String value = System.getProperty(LOCATION_PROPERTY);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Location location = new Location("fused");
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
