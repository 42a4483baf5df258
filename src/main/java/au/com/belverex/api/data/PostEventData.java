/*
 * Event attached to a post, with an attendee list and helpers that query and update it. Queries
 * scan attendees by account id; updateAttendeeStatus adds, changes or removes an entry and creates
 * the list if it is null.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class PostEventData {

    private String id;
    private String name;
    private String type;
    private String slug;
    private String coverPhoto;
    private ArrayList<EventAttendeesData> attendees;
    private EventLocationData geolocation;
    private TimestampData startDateTime;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getType(){ return type; }

    public String getSlug(){ return slug; }

    public String getCoverPhoto() { return coverPhoto; }

    public EventLocationData getGeolocation() { return geolocation; }

    public ArrayList<EventAttendeesData> getAttendees() { return attendees; }

    /**
     * True only for an entry with this account id whose status string equals the GOING key; the
     * scan stops at the first such entry.
     */
    public boolean isGoing(String accountId){

        if(attendees == null)
            return false;

        for(EventAttendeesData attendee : attendees){
            if(attendee.getAccountId().equals(accountId) && EventAttendeesData.AttendStatus.GOING.getKey().equals(attendee.getStatus()))
                return true;
        }

        return false;
    }

    /**
     * Counts GOING entries, compared through getStatusEnum, skipping ignoredId. Example: three
     * attendees going, one of them ignoredId, gives 2; a null list gives 0.
     */
    public int getOtherAttendeesGoing(String ignoredId){

        if(attendees == null)
            return 0;

        int tot = 0;

        for(EventAttendeesData attendee : attendees){
            if(!attendee.getAccountId().equals(ignoredId) && attendee.getStatusEnum() == EventAttendeesData.AttendStatus.GOING)
                tot++;
        }

        return tot;
    }

    public TimestampData getStartDateTime(){ return startDateTime; }

    /**
     * Matches on account id alone, whatever the status.
     */
    public boolean isAttendee(String accountId) {
        for (EventAttendeesData data : attendees) {
            if (data.getAccountId().equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles three cases: an absent account with any status other than cancel gets a new entry
     * appended; a present account that cancels is removed; a present account otherwise has its
     * status key overwritten. Cancelling an absent account changes nothing, apart from creating an
     * empty list when attendees was null.
     */
    public void updateAttendeeStatus(String accountId, EventAttendeesData.AttendStatus status) {
        int index = -1;
        if (attendees == null) attendees = new ArrayList<EventAttendeesData>();

        for(int i = 0; i < attendees.size(); i++){
            if(attendees.get(i).getAccountId().equals(accountId)) {
                index = i;
                break;
            }
        }

        if(index == -1 && !status.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)){

            EventAttendeesData attendeesData = new EventAttendeesData();
            attendeesData.setAccountId(accountId);
            attendeesData.setStatus(status.getKey());

            attendees.add(attendeesData);
        }
        else if(index != -1 && status.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)){
            attendees.remove(index);
        }
        else if(index != -1 && !status.equals(EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE)){
            attendees.get(index).setStatus(status.getKey());
        }
    }

    public class EventLocationData {
        private ArrayList<String> coordinates;
        private EventPropertiesData properties;

        public ArrayList<String> getCoordinates() {
            return coordinates;
        }

        public EventPropertiesData getProperties() {
            return properties;
        }
    }

    public class EventPropertiesData{
        private String address;
        private String suburb;

        public String getAddress() {
            return address;
        }

        public String getSuburb() {
            return suburb;
        }
    }
}
