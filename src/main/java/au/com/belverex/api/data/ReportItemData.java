/*
 * Response wrapper whose data field carries a single ReportItem, returned by getData.
 */
package au.com.belverex.api.data;

public class ReportItemData extends Data {
    private ReportItem data;

    public ReportItem getData() {
        return data;
    }
}
