package au.com.belverex.api.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where an event takes place. Coordinates are kept as text in GeoJSON order, longitude first.
 * Serializable because a serialized EventData holds one of these.
 */
public class EventGeoLocationData implements Serializable {
    private String address;
    private ArrayList<String> coordinates;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ArrayList<String> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<String> coordinates) {
        this.coordinates = coordinates;
    }
}
