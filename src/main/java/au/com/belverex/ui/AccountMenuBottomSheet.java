/*
 * Offers four member-profile actions in a bottom sheet: edit name, edit residence-since date,
 * change address, and privacy settings. Every row logs an analytics event through sendEvent,
 * starts its target, then closes the sheet. Change address first shows a confirmation dialog. Only
 * its OK button builds the mobile-site URL with the stored session id and hands it to an external
 * app. onDestroy logs a cancel event each time the sheet is destroyed, whichever way it was
 * closed.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.AppConfigManager;
import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.profile.AccountNameActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;

/**
 * Member Profile - Menu
 */
public class AccountMenuBottomSheet extends BaseMenuBottomSheet {
    /**
     * Forwarded as the "firstName" and "lastName" extras to the name editor.
     */
    private String firstName,lastName;
    /**
     * Passed unchanged to the residence-since editor through IntentUtil.
     */
    private String residenceSince;

    public static AccountMenuBottomSheet newInstance(String firstName, String lastName,
                                                     String residenceSince){
        AccountMenuBottomSheet bottomSheet=new AccountMenuBottomSheet();
        bottomSheet.firstName=firstName;
        bottomSheet.lastName=lastName;
        bottomSheet.residenceSince=residenceSince;
        return bottomSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.view_list_account_edit,container,false);
        initialise(view);
        return view;
    }

    @Override
    public void onDestroy(){
        // This fires on every destroy, so the cancel event is logged even after a row's action has
        // been chosen.
        sendEvent(getContext(),R.string.GA_ACTION_CANCEL_TAPPED);
        super.onDestroy();
    }

    private void initialise(View view){
        TextView textView_edit_name = (TextView) view.findViewById(R.id.textView_edit_name);
        TextView textView_edit_residence_since = (TextView) view.findViewById(R.id.textView_edit_residence_since);
        TextView textView_change_my_address = (TextView) view.findViewById(R.id.textView_change_my_address);
        TextView textView_privacy_settings = (TextView) view.findViewById(R.id.textView_privacy_settings);
        textView_edit_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentEditName();
                finish();
            }
        });
        textView_edit_residence_since.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentEditResidenceSince();
                finish();
            }
        });
        textView_change_my_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown and then the sheet is finished straight away. The dialog's
                // buttons must therefore not depend on the sheet still being attached.
                showChangeMyAddressDialog();
                finish();
            }
        });
        textView_privacy_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentPrivacySettings();
                finish();
            }
        });
    }


    private void showChangeMyAddressDialog(){
        // The context is captured here for the OK listener to reuse. getContext() returns null
        // once the fragment is detached, which can already have happened when the button is
        // pressed.
        final Context context=getContext();
        String message=getString(R.string.label_redirected_mobile_site_change_address);
        String okText=getString(R.string.label_ok);
        String cancelText=getString(R.string.cancel_large);
        DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                intentChangeMyAddress(context);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        };

        // The null argument means the dialog shows only the message and its two buttons.
        DialogNotification.getInstance().show(context,null,message,okText,okListener,
                cancelText,cancelListener);
    }

    private void intentEditName(){
        Activity activity=getActivity();
        sendEvent(activity,R.string.GA_ACTION_EDIT_MY_NAME_TAPPED);
        Intent intent = new Intent(activity,AccountNameActivity.class);
        intent.putExtra("firstName",firstName);
        intent.putExtra("lastName",lastName);
        // Started from the host activity, so the result with request code
        // AppConstants.REQUEST_CODE_EDIT arrives in that activity's onActivityResult, not in this
        // sheet.
        activity.startActivityForResult(intent,AppConstants.REQUEST_CODE_EDIT);
    }
    private void intentEditResidenceSince(){
        // Same pattern as the other rows: log the tap, then hand off to the target screen.
        sendEvent(getContext(),R.string.GA_ACTION_EDIT_RESIDENT_SINCE_DATE_TAPPED);
        IntentUtil.getInstance().residenceSinceActivity(getActivity(),residenceSince);
    }
    private void intentChangeMyAddress(Context context){
        sendEvent(context,R.string.GA_ACTION_CHANGE_ADDRESS_TAPPED);
        String webUrl = AppConfigManager.getInstance().getWebUrl(context);
        // The arguments are positional, so the query is built as parameter name (4th) = session id
        // (3rd). For example, web URL W, path P and session S give "WP?sessionId=S". No separator
        // is inserted, so W and P must join correctly on their own.
        String format="%1$s%2$s?%4$s=%3$s";
        String path=context.getString(R.string.url_path_account_settings_address);
        String sessionId= Preferences.getSessionId(context);
        String sessionParam="sessionId";
        String url=String.format(format,webUrl,path,sessionId,sessionParam);
        // The URL is opened outside the app rather than in WebViewActivity.
        LinkActionUtil.getInstance().nextExternalAppIntent(context,url);
    }
    private void intentPrivacySettings(){
        sendEvent(getContext(),R.string.GA_ACTION_PRIVACY_SETTINGS_TAPPED);
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        // The page is chosen by the enum ordinal. The receiver must map it back with the same
        // WebViewType order, so reordering that enum changes which page opens.
        intent.putExtra("param_item_ordinal", WebViewApi.WebViewType.PRIVACY_SETTINGS.ordinal());
        startActivity(intent);
    }

    /**
     * Every event here shares the member-profile category and screen name, with a value of 0; only
     * the action varies.
     */
    private void sendEvent(Context context,int actionResId){
        String screen=context.getString(R.string.GA_SCREEN_MEMBER_PROFILE);
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_MEMBER_PROFILE,
                actionResId, 0, screen);
    }

}
