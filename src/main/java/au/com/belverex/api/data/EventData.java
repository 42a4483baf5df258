/*
 * Holds one event parsed from JSON, together with an attendee list that the per-account queries
 * read and that updateAttendeeStatus changes in place. The nested EventDataDeserilizer first lets
 * a plain Gson fill the fields whose names match, then derives creator type, suburb, the "Created
 * by" line, photo URLs and geolocation from nested objects. It does this through private setters
 * that only this class and its nested types can call. headerText and isFirstInTimeGroup can also
 * be set from outside through public setters, and the raw type key is mapped to EventType on
 * demand.
 */
package au.com.belverex.api.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class EventData implements Serializable{
    private String id;
    private String name;
    private String categoryName;
    private String description;
    private String coverPhoto;
    private EventGeoLocationData geolocation;
    /**
     * Null until setAttendees or updateAttendeeStatus supplies a list; every query below treats
     * null as an empty attendee list.
     */
    private ArrayList<EventAttendeesData> attendees;
    private Organisation organisation;
    private TimestampData startDateTime;
    private TimestampData endDateTime;
    private ArrayList<String> photos;
    private EventGroupMetaData [] groupsMeta;
    private String suburbName;

    private String createdBy;
    private String createdByType;

    /**
     * Starts false; setFirstInTimeGroup can only turn it on, and nothing here clears it again.
     */
    private boolean isFirstInTimeGroup;

    private String headerText;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public EventGeoLocationData getGeolocation() {

        return geolocation;
    }

    /**
     * Private, like the other setters below, yet reachable from the nested EventDataDeserilizer
     * because it is a member of this class.
     */
    private void setGeolocation(EventGeoLocationData geolocation) {
        this.geolocation = geolocation;
    }

    public String getCategoryName() {
        return categoryName;
    }

    private String getSuburbName() {
        return suburbName;
    }

    private void setSuburbName(String suburbName) {
        this.suburbName = suburbName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    private void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByType() {
        return createdByType;
    }

    private void setCreatedByType(String createdByType) {
        this.createdByType = createdByType;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    private void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
    }

    /**
     * True only when an entry has this account id and its status string equals the GOING key; a
     * listed account with any other status gives false.
     */
    public boolean isGoing(String accountId) {
        if (attendees == null) return false;
        for (EventAttendeesData e : attendees) {
            if (e.getAccountId().equals(accountId)) {
                if (EventAttendeesData.AttendStatus.GOING.getKey().equals(e.getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts GOING attendees whose account differs from the given one; e.g. entries A going, B
     * going and C with another status, asked with A, give 1.
     */
    public int getOtherAttendeesGoing(String accountId){
        int count = 0;
        if (attendees == null) return 0;
        for (EventAttendeesData e : attendees) {
            if (! e.getAccountId().equals(accountId)) {
                if (e.getStatusEnum() == EventAttendeesData.AttendStatus.GOING) {
                    count++;
                }
            }
        }
        return count;
    }

    public void setAttendees(ArrayList<EventAttendeesData> attendees) {
        this.attendees = attendees;
    }

    /**
     * Adds, updates or removes this account's entry; e.g. an absent account with GOING is
     * appended, a present one with GOING gets its status key replaced, and a present one with
     * CANCEL_ATTENDANCE is removed.
     */
    public void updateAttendeeStatus(String accountId, EventAttendeesData.AttendStatus attendStatus) {
        // Stays -1 when the account is not listed; the search stops at the first match, so only
        // that entry is ever changed or removed.
        int indexOfCurrentUser = -1;
        // Creates the list on first use, so an event with no attendees can still gain one.
        if (attendees == null) attendees = new ArrayList<EventAttendeesData>();
        for (int i = 0; i < attendees.size(); i++) {
            if (attendees.get(i).getAccountId().equals(accountId)) {
                indexOfCurrentUser = i;
                break;
            }
        }
        // When the account is absent and the status is CANCEL_ATTENDANCE, none of the three
        // branches runs and the list stays unchanged.
        if (indexOfCurrentUser == -1 &&
                !attendStatus.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)) {
            // user is added as attendee... not found the person in the list and
            // not cancelling
            EventAttendeesData d = new EventAttendeesData();
            d.setAccountId(accountId);
            d.setStatus(attendStatus.getKey());
            attendees.add(d);
        } else if (indexOfCurrentUser != -1 &&
                attendStatus.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)) {
            // person canceled the attendance
            attendees.remove(indexOfCurrentUser);
        } else if (indexOfCurrentUser != -1 &&
                !attendStatus.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)) {
            // user was already attendee, changed the status
            EventAttendeesData d = attendees.get(indexOfCurrentUser);
            d.setStatus(attendStatus.getKey());
        }

    }

    public TimestampData getStartDateTime() {
        return startDateTime;
    }

    public TimestampData getEndDateTime() {
        return endDateTime;
    }

    /**
     * Returns null when type is missing or matches no EventType key.
     */
    public EventType getTypeEnum(){
        return EventType.getByKey(type);
    }

    public EventGroupMetaData[] getGroupsMeta() {
        return groupsMeta;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public boolean isFirstInTimeGroup() {
        return isFirstInTimeGroup;
    }

    public void setFirstInTimeGroup() {
        this.isFirstInTimeGroup = true;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * True for any entry with this account id whatever its status, unlike isGoing which also needs
     * GOING.
     */
    public boolean isAttendee(String currentAccountId){
        if (attendees == null) return false;
        for(EventAttendeesData e : attendees ){
            if(e.getAccountId().equals(currentAccountId)) return true;
        }
       return false;
    }

    public static class EventDataDeserilizer implements JsonDeserializer<EventData> {

        @Override
        public EventData deserialize
                (JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // The default parse fills matching fields first; the steps below then overwrite
            // creator type, suburb, photos and, when present, createdBy and geolocation.
            EventData event = new Gson().fromJson(json, EventData.class);

            JsonObject jsonObj = json.getAsJsonObject();

            // createdByAccount and its type are read without checks, so JSON lacking them throws
            // here instead of returning an event.
            JsonObject accJsonObject = jsonObj.get("createdByAccount").getAsJsonObject();

            event.setCreatedByType(accJsonObject.get("type").getAsString());
            JsonElement suburbElement = accJsonObject.get("suburbName");
            // A missing suburbName and a JSON null both map to null.
            event.setSuburbName(suburbElement != null && !suburbElement.isJsonNull() ? suburbElement.getAsString() : null);

            // createdBy is set only when a suburb exists; e.g. account name "Corner Club" with
            // suburb "Glebe" gives "Created by Corner Club from GLEBE". Otherwise createdBy keeps
            // whatever the default parse gave.
            if(event.getSuburbName() != null){
                String from = accJsonObject.get("name").getAsString()+ " from "+ event.getSuburbName().toUpperCase();
                event.setCreatedBy("Created by "+from);
            }
            // Create Photos...
            ArrayList<String> photos = new ArrayList<String>();
            // gallery and its photos array must exist; only each photo's "original" string is
            // kept, in array order.
            JsonObject aux = jsonObj.get("gallery").getAsJsonObject();
            JsonArray auxArray = aux.get("photos").getAsJsonArray();
            for ( int i = 0; i < auxArray.size(); i++ ){
                JsonObject img = auxArray.get(i).getAsJsonObject();
                photos.add(img.get("original").getAsString());
            }
            event.setPhotos(photos);
            // geometry
                JsonElement geoElement = jsonObj.get("geolocation");
                // Geolocation is optional: an absent, null or non-object value skips this block
                // and leaves the field from the default parse.
                JsonObject aux2 = geoElement != null && geoElement.isJsonObject() ? geoElement.getAsJsonObject() : null;
                if(aux2!=null) {
                    EventGeoLocationData loc = new EventGeoLocationData();
                    // properties must exist whenever geolocation is an object; address is copied
                    // only when that key is present.
                    JsonObject properties = aux2.get("properties").getAsJsonObject();
                    if(properties.get("address") != null){
                        loc.setAddress(properties.get("address").getAsString());
                    }


                    // Each coordinate is kept as its string form, so a JSON number 151.2 is stored
                    // as "151.2".
                    JsonArray coordinates = aux2.get("coordinates").getAsJsonArray();
                    ArrayList<String> coordinatesList = new ArrayList<String>();

                    for(int i=0; i < coordinates.size(); i++){
                        coordinatesList.add(coordinates.get(i).getAsString());
                    }

                    loc.setCoordinates(coordinatesList);

                    event.setGeolocation(loc);
                }

            return event;
        }
    }

    /**
     * An id and name pair for each group linked to the event, read from the groupsMeta array.
     */
    public class EventGroupMetaData implements Serializable {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * An id and name pair for the organisation attached to the event.
     */
    public class Organisation implements Serializable {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Raw type key from the JSON, turned into an EventType by getTypeEnum.
     */
    private String type;

    public enum EventType {
        MEMBER_EVENT("member_event"),
        NABO_EVENT("nabo_event"),
        GROUP_EVENT("group_event"),
        ORGANISATION_EVENT("organisation_event");

        private final String key;

        EventType(String key) {
            this.key = key;
        }

        /**
         * Linear scan over the four constants; a null or unknown key returns null rather than
         * throwing, since v.key.equals(null) is false.
         */
        public static EventType getByKey(String key) {
            EventType [] values = EventType.values();
            for (EventType v : values) {
                if (v.key.equals(key)) {
                    return v;
                }
            }
            return null;
        }
    }

}
