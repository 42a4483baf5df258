/*
 * Models one business as received from the server, with contact details, location, rating, opening
 * hours, media and follow state. Most getters return stored fields unchanged; name, description
 * and suburb name instead pass through ObjectUtil.decodeHtml on every call, so the stored text
 * keeps its received form. Opening hours are kept as untyped LinkedTreeMap values, leaving their
 * structure to callers. Coordinates and Rating are inner classes holding float pairs with setters,
 * and only the follow state and formatted distance can be changed on the outer object.
 */
package au.com.belverex.api.data;

import au.com.belverex.utils.ObjectUtil;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class BusinessItem {
    private String id;
    private String name;
    private String description;
    private String category;
    private String subcategory;
    private String specialty;
    private String suburbName;
    private int numberOfValidOffers;
    private String formattedAddress;
    private String formattedAddressShort;
    private String phoneNumber;
    private String website;
    private String email;
    private String facebookUrl;
    private String businessPride;
    private boolean openNow;
    /**
     * Untyped map: this class fixes neither its keys nor its value shapes, so callers cast the
     * entries themselves.
     */
    private LinkedTreeMap openingHoursFormatted;
    private LinkedTreeMap openingHours;
    private String distanceFormatted;
    private AvatarData logo;
    private AvatarData coverPhoto;
    /**
     * Read through isFirstInTimeGroup; there is no setter, so the value only comes from the data
     * that populates the object.
     */
    private boolean isFirstInTimeGroup;
    /**
     * Raw distance; distanceFormatted is stored separately and setDistanceFormatted replaces the
     * text without touching this number.
     */
    private long distance;
    private Rating rating;
    private String headerText;
    private Coordinates addressCoordinates;
    private TimestampData timestamp;
    /**
     * Changed through setFollowing, so a caller can flip the follow state on this instance without
     * reloading the business.
     */
    private boolean isFollowing;
    private ArrayList<String> gallery;

    public String getId() {
        return id;
    }

    /**
     * Decoding runs on each call rather than once, so repeated calls repeat the work and the field
     * itself is never rewritten.
     */
    public String getName() {
        return ObjectUtil.decodeHtml(name);
    }

    public String getDescription() {
        return ObjectUtil.decodeHtml(description);
    }

    public TimestampData getTimestamp() {
        return timestamp;
    }

    public AvatarData getLogo() {
        return logo;
    }

    public AvatarData getCoverPhoto() {
        return coverPhoto;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getSuburbName() {
        return ObjectUtil.decodeHtml(suburbName);
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getFormattedAddressShort() {
        return formattedAddressShort;
    }

    public boolean isOpenNow() {
        return openNow;
    }

    public String getHeaderText() {
        return headerText;
    }

    public Rating getRating() {
        return rating;
    }

    public boolean isFirstInTimeGroup() {
        return isFirstInTimeGroup;
    }

    public ArrayList<String> getGallery() {
        return gallery;
    }

    public Coordinates getAddressCoordinates() {
        return addressCoordinates;
    }

    public String getBusinessPride() {
        return businessPride;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public String getSpecialty() {
        return specialty;
    }

    /**
     * Updates only this in-memory object; nothing here sends the change anywhere.
     */
    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public LinkedTreeMap getOpeningHours() {
        return openingHours;
    }

    public LinkedTreeMap getOpeningHoursFormatted() {
        return openingHoursFormatted;
    }

    public String getDistanceFormatted() {
        return distanceFormatted;
    }

    /**
     * Overrides the received text, for example with a locally computed distance string;
     * getDistance still returns the original number.
     */
    public void setDistanceFormatted(String distanceFormatted) {
        this.distanceFormatted = distanceFormatted;
    }

    public long getDistance() {
        return distance;
    }

    public int getNumberOfValidOffers() {
        return numberOfValidOffers;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing BusinessItem; latitude and
     * longitude are kept as floats.
     */
    public class Coordinates {
        private float latitude;
        private float longitude;

        public float getLongitude() {
            return longitude;
        }

        public void setLongitude(float longitude) {
            this.longitude = longitude;
        }

        public float getLatitude() {
            return latitude;
        }

        public void setLatitude(float latitude) {
            this.latitude = latitude;
        }
    }

    /**
     * Both the average and the vote count are floats, so a count of twelve votes reads back as
     * 12.0 rather than an int.
     */
    public class Rating {
        private float average;
        private float totalVotes;

        public float getAverage() {
            return average;
        }

        public void setAverage(float average) {
            this.average = average;
        }

        public float getTotalVotes() {
            return totalVotes;
        }

        public void setTotalVotes(float totalVotes) {
            this.totalVotes = totalVotes;
        }
    }
}
