/*
 * Holds a settable list of event categories; the list is stored and returned as given, with no
 * copy or sorting.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class EventCategoriesData {
    private ArrayList<EventCategoryData> eventCategories;

    public ArrayList<EventCategoryData> getEventCategories() {
        return eventCategories;
    }

    public void setEventCategories(ArrayList<EventCategoryData> eventCategories) {
        this.eventCategories = eventCategories;
    }
}
