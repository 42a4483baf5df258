/*
 * Shows block/unblock and report actions for another account in a bottom sheet. onCreateView
 * inflates the layout and immediately asks PostMuteHandler.checkFlags for this account's flags
 * under the "account" type. On success, the ReportItem drives both rows and the menu is revealed.
 * On failure, the loading indicator is hidden and an "oops" message is shown instead. Both
 * callbacks do nothing when isActive() is false, so a late response does not touch the view.
 */
package au.com.belverex.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.data.ReportItemData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostMuteHandler;
import au.com.belverex.utils.CompatUtil;

/**
 * Account Profile - Menu
 */
public class AccountProfileMenuBottomSheet extends BaseMenuBottomSheet {
    private String accountId;

    /**
     * Kept as a field so the asynchronous callbacks can find child views after onCreateView has
     * returned.
     */
    private View mainView;

    public static AccountProfileMenuBottomSheet newInstance(String accountId){
        AccountProfileMenuBottomSheet bottomSheet=new AccountProfileMenuBottomSheet();
        bottomSheet.accountId =accountId;
        return bottomSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        mainView=inflater.inflate(R.layout.view_list_account_profile_item,container,false);
        // The request starts before the view is returned. The results are applied later, in the
        // callback.
        requestData();
        return mainView;
    }

    private void requestData(){
        PostMuteHandler.checkFlags(getContext(),accountId, "account",
        new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if(!isActive()){
                    return;
                }

                // The cast assumes checkFlags delivers a ReportItemData on success.
                ReportItem reportItem=((ReportItemData)data).getData();
                hideLoading();
                initialiseMenu(reportItem);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
               if(!isActive()){
                    return;
                }

                hideLoading();
                initialiseInfo();
            }
        });
    }
    private void hideLoading(){
        mainView.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
    }
    private void initialiseInfo(){
        TextView textView_info = (TextView) mainView.findViewById(R.id.textView_info);
        textView_info.setText(R.string.label_oops);
        textView_info.setVisibility(View.VISIBLE);
    }
    private void initialiseMenu(final ReportItem reportItem){
        initialiseBlocked(reportItem);
        initialiseReported(reportItem);
        // The menu container is shown only on the success path, after both rows are configured.
        mainView.findViewById(R.id.linearLayout_menu).setVisibility(View.VISIBLE);
    }
    private void initialiseBlocked(final ReportItem reportItem){
        TextView textView_block_user = (TextView) mainView.findViewById(R.id.textView_block_user);
        Resources resources=getResources();
        // The muted flag is read as "blocked". It is captured as final, so the click acts on the
        // state at build time: blocked taps unblock, otherwise they block.
        final boolean blocked=reportItem.getMuted();
        int drawableResId;
        int stringResId;
        ColorStateList colorStateList;
        // A blocked account gets the unblock icon and label in red text; any other account gets
        // the block icon and label in the default colour.
        if(blocked){
            drawableResId=R.drawable.selector_icon_unblock;
            stringResId=R.string.label_unblock_user;
            colorStateList = CompatUtil.getInstance().getColorStateList(resources,R.color.selector_text_red);
        }else{
            drawableResId=R.drawable.selector_icon_block;
            stringResId=R.string.label_block_user;
            colorStateList = CompatUtil.getInstance().getColorStateList(resources, R.color.selector_text_default);
        }
        textView_block_user.setText(stringResId);
        textView_block_user.setTextColor(colorStateList);
        // The icon goes on the left; the zeros leave the top, right and bottom without drawables.
        textView_block_user.setCompoundDrawablesWithIntrinsicBounds(drawableResId,0,0,0);
        textView_block_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blocked) {
                    unBlockUser(accountId);
                }else{
                    blockUser(accountId);
                }
                // The sheet closes after either block action is requested.
                finish();
            }
        });
    }
    private void initialiseReported(final ReportItem reportItem){
        TextView textView_report_post = (TextView) mainView.findViewById(R.id.textView_report_post);
        String label;
        boolean reportedByMe =reportItem.getReportedByMe();
        final String objectType="account";
        final boolean enabled;
        // An account the user already reported gets a disabled "reported" row with no click
        // listener.
        if(reportedByMe){
            enabled=false;
            label=getString(R.string.label_reported);
        }else {
            enabled = true;
            String accountLabel=getString(R.string.label_user);
            String reportLabel=getString(R.string.label_report);
            // This gives the report label, a space, then the user label.
            label=String.format("%1$s %2$s",reportLabel,accountLabel);
            textView_report_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If others have reported the account, the screen for already-reported items
                    // opens with their reason. Otherwise the report-message screen opens. Unlike
                    // the block row, this tap does not call finish().
                    if(reportItem.isReportedByOthers()){
                        String reason = reportItem.getReportedByOthersWithReason();
                        intentItemReportedActivity(accountId,objectType,reason);
                    }else {
                        intentPostReportMessageActivity(accountId,objectType, reportItem);
                    }
                }
            });
        }
        textView_report_post.setText(label);
        textView_report_post.setEnabled(enabled);
    }

}
