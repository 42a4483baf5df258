/*
 * Bottom-sheet menu for an event or post item with a single report entry. Its text and state come
 * from the ReportItem handed to newInstance. If the user has already reported the item, the entry
 * is a disabled label. Otherwise a tap opens either the screen for items reported by others or the
 * report-message screen.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.ReportItem;

public class EventMenuBottomSheet extends BaseMenuBottomSheet {

    private ReportItem reportItem = null;
    private String itemId = null;
    private String itemType = null;

    /**
     * Values go into plain fields rather than the fragment's arguments, so they live only on this
     * instance. reportItem must be non-null before onCreateView runs.
     */
    public static EventMenuBottomSheet newInstance(ReportItem reportItem, String itemId, String itemType) {
        EventMenuBottomSheet ebs = new EventMenuBottomSheet();
        ebs.reportItem = reportItem;
        ebs.itemId = itemId;
        ebs.itemType = itemType;
        return ebs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_list_event_item, container, false);
        initialise(view);
        return view;
    }

    private void initialise(View view) {
        initialiseReport(view);
    }

    private void initialiseReport(View view) {
        TextView textViewReport = (TextView) view.findViewById(R.id.textView_report_post);
        boolean enableButton;
        String buttonText;
        if (reportItem.getReportedByMe()) {
            buttonText = getString(R.string.label_reported);
            enableButton = false;
        } else {
            // Joins the report label and itemType with a single space.
            buttonText = String.format("%1$s %2$s", getString(R.string.label_report), itemType);
            enableButton = true;
            textViewReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items already reported by others open a screen that carries their reason,
                    // instead of a new report form.
                    if (reportItem.isReportedByOthers()) {
                        String reason = reportItem.getReportedByOthersWithReason();
                        intentItemReportedActivity(itemId, itemType, reason);
                    } else {
                        intentPostReportMessageActivity(itemId, itemType, reportItem);
                    }
                }
            });
        }
        textViewReport.setText(buttonText);
        textViewReport.setEnabled(enableButton);
    }
}
