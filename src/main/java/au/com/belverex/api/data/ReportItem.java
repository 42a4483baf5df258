/*
 * Holds report state for one item: a map of report reasons read from the JSON key "reasons", plain
 * booleans for reported-by-me and muted, and a text field for reports by others.
 */
package au.com.belverex.api.data;

import au.com.belverex.utils.ObjectUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ReportItem extends Data {
    private String isReportedByOthersWithReason;
    @Expose
    @SerializedName("reasons")
    private HashMap<String, ReportReason> reportReasonHashMap;
    private boolean isReportedByMe;
    private boolean isMuted;

    public HashMap<String, ReportReason> getReportReasonHashMap() {
        return reportReasonHashMap;
    }

    public String getReportedByOthersWithReason() {
        return isReportedByOthersWithReason;
    }

    public boolean getMuted() {
        return isMuted;
    }

    public boolean getReportedByMe() {
        return isReportedByMe;
    }

    /**
     * True only when the text is neither null nor empty and is not exactly "false"; "spam" gives
     * true, while "false", "" or null give false, and the case-sensitive test lets "False" count
     * as reported.
     */
    public boolean isReportedByOthers() {
        return !ObjectUtil.isNullOrEmpty(isReportedByOthersWithReason) && !isReportedByOthersWithReason.equals("false");
    }
}
