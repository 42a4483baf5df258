/*
 * Read-only summary of an event for a feed: identity, slug, cover photo, category, start and end
 * timestamps, an ongoing flag and location names. All fields are private with getters only, so
 * values arrive only through JSON parsing.
 */
package au.com.belverex.api.data;

public class FeedEventItem {

    private String id;
    private String name;
    private String slug;
    private String coverPhoto;

    private String categoryId;
    private String categoryName;

    private TimestampData startDateTime;
    private TimestampData endDateTime;

    /**
     * Primitive, so it reads false when the JSON omits it.
     */
    private boolean ongoing;

    /**
     * Location is two plain strings, a state abbreviation and a suburb name, rather than
     * coordinates like EventData's geolocation.
     */
    private String locationStateAbbreviation;
    private String locationSuburbName;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public TimestampData getStartDateTime() {
        return startDateTime;
    }

    public TimestampData getEndDateTime() {
        return endDateTime;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public String getLocationStateAbbreviation() {
        return locationStateAbbreviation;
    }

    public String getLocationSuburbName() {
        return locationSuburbName;
    }
}
