/*
 * Describes one report reason by name and description, with optional child items read from the
 * JSON key "children".
 */
package au.com.belverex.api.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ReportReason {
    @Expose
    @SerializedName("children")
    private Map<String, SimpleItem> simpleItemMap;
    private String name;
    private String description;

    /**
     * Sets only the name; description and the child map stay null.
     */
    public ReportReason(String name) {
        this.name = name;
    }

    public Map<String, SimpleItem> getSimpleItemMap() {
        return simpleItemMap;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * False for both a null and an empty child map, so callers can test this instead of
     * null-checking the map.
     */
    public boolean hasSubReason() {
        return simpleItemMap != null && !simpleItemMap.isEmpty();
    }
}
