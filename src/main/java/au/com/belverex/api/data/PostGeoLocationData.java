/*
 * Geolocation for a post: a type string, coordinates and an address, all read-only.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class PostGeoLocationData {

    private String type;
    /**
     * Doubles here, unlike the String coordinates in PostEventData.
     */
    private ArrayList<Double> coordinates;
    private GeoLocationProperties properties;

    public String getType(){ return type; }

    public ArrayList<Double> getCoordinates(){ return coordinates; }

    public GeoLocationProperties getProperties(){ return properties; }

    public class GeoLocationProperties{
        private String address;

        public String getAddress(){ return address; }
    }
}
