package au.com.belverex.ui.adapters;

/**
 * One autocomplete suggestion: the entry it stands for, and whether it is shown as a header.
 */
public class FormattedString {

    private boolean header;
    private ExpandableListData data;

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public ExpandableListData getData() {
        return data;
    }

    public void setData(ExpandableListData data) {
        this.data = data;
    }
}
