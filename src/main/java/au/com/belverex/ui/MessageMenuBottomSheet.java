/*
 * Builds the options sheet for a message thread: archive or unarchive, block or unblock, and
 * report. newInstance stores the activity, report state and flags straight into fields, and
 * onCreateView uses them to label each option and wire its click. An empty accountId marks the
 * sender anonymous, which hides block and report alongside the noBlock and noReport flags. Archive
 * calls back into MessageThreadActivity, while block and report go to helpers inherited from
 * BaseMenuBottomSheet.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.ui.inbox.MessageThreadActivity;
import au.com.belverex.utils.ObjectUtil;

public class MessageMenuBottomSheet extends BaseMenuBottomSheet {
    private MessageThreadActivity messageThreadActivity;
    /**
     * Read only when block or report is shown, so it may be null when both are hidden.
     */
    private ReportItem reportItem = null;
    private String accountId;
    private boolean archived;
    private boolean noBlock;
    private boolean noReport;

    public static MessageMenuBottomSheet newInstance(MessageThreadActivity messageThreadActivity,
                                                     ReportItem reportItem, String accountId,
                                                     boolean archive, boolean noBlock, boolean noReport) {
        MessageMenuBottomSheet sheet = new MessageMenuBottomSheet();
        sheet.messageThreadActivity = messageThreadActivity;
        sheet.reportItem = reportItem;
        sheet.accountId = accountId;
        sheet.archived = archive;
        sheet.noBlock = noBlock;
        sheet.noReport = noReport;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_list_message_item, container, false);
        initialiseView(rootView);
        return rootView;
    }

    private void initialiseView(View rootView) {
        boolean anonymous = ObjectUtil.isNullOrEmpty(accountId);

        initialiseArchive(rootView);
        initialiseBlock(rootView, anonymous);

        initialiseReport(rootView, anonymous);
    }

    private void initialiseArchive(View rootView) {
        TextView archiveTextView = (TextView) rootView.findViewById(R.id.textView_archive);
        // Both labels trigger the same moveMessage call, which leaves the direction to the
        // activity, and the sheet closes afterwards.
        archiveTextView.setText(archived ? R.string.label_unarchive_message :
                R.string.label_archive_message);
        archiveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageThreadActivity.moveMessage();
                finish();
            }
        });

    }

    private void initialiseBlock(View rootView, boolean anonymous) {
        TextView blockUserTextView = (TextView) rootView.findViewById(R.id.textView_block_user);

        int visible;
        if (noBlock || anonymous) {
            visible = View.GONE;
        } else {
            visible = View.VISIBLE;
            // Captured once when the view is built, so the click acts on the state shown in the
            // label even if reportItem changes later.
            final boolean blocked = reportItem.getMuted();
            int drawable;
            int resource;

            if (blocked) {
                drawable = R.drawable.ic_unblock_normal;
                resource = R.string.label_unblock_user;
            } else {
                drawable = R.drawable.ic_block_normal;
                resource = R.string.label_block_user;
            }

            blockUserTextView.setText(resource);
            blockUserTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            blockUserTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blocked) {
                        unBlockUser(accountId);
                    } else {
                        blockUser(accountId);
                    }
                    // Closes the sheet after either block action is requested.
                    finish();
                }
            });
        }

        blockUserTextView.setVisibility(visible);
    }

    private void initialiseReport(View rootView, boolean anonymous) {
        TextView reportUserTextView = (TextView) rootView.findViewById(R.id.textView_report_user);

        int visible;
        if (noReport || anonymous) {
            visible = View.GONE;
        } else {
            visible = View.VISIBLE;
            boolean enabled;
            int resource;

            // An item this user has already reported shows a disabled "reported" option with no
            // click listener.
            if (reportItem.getReportedByMe()) {
                enabled = false;
                resource = R.string.label_reported;
            } else {
                enabled = true;
                resource = R.string.label_report_user;
                reportUserTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Decided at click time: with accountId "42" and reportedByOthers true,
                        // the call is intentItemReportedActivity("42", "account", flag); otherwise
                        // the full report item goes to intentPostReportMessageActivity. The
                        // "account" type matches the value that ItemReportedActivity swaps for the
                        // member scope key.
                        boolean reportByOthers = reportItem.isReportedByOthers();
                        if (reportByOthers) {
                            String flag = reportItem.getReportedByOthersWithReason();
                            intentItemReportedActivity(accountId, "account", flag);
                        } else {
                            intentPostReportMessageActivity(accountId, "account", reportItem);
                        }
                    }
                });
            }

            reportUserTextView.setText(resource);
            reportUserTextView.setEnabled(enabled);
        }
        reportUserTextView.setVisibility(visible);
    }

}
