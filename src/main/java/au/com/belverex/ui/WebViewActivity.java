/*
 * Shows one web page screen inside a fragment, choosing which page from the intent extras.
 * onCreate sets the layout, makes the action bar green with an up button, and then builds the
 * fragment through initialise, which also sets the title. The fragment is added under the Web_View
 * tag; onActivityResult finds it by that tag and forwards it camera and gallery results. Both the
 * up button and back go to the shared ActivityUtil handler.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.type.LinkAction;
import au.com.belverex.type.TagItem;
import au.com.belverex.utils.ActivityUtil;

public class WebViewActivity extends GABaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set content view.
        setContentView(R.layout.activity_webview);
        // Setup action bar.
        setupActionBar();
        // Initialise.
        initialise();
    }

    private void setupActionBar() {
        // This is the platform action bar; when the theme provides none it is null, and the setup
        // is skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Set display home as up enabled.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Header background drawable.
            ColorDrawable headerBackground = new ColorDrawable(getResources().getColor(R.color.main_green));
            // Set background drawable.
            actionBar.setBackgroundDrawable(headerBackground);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the same delegated back handling as the hardware back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets the support library send results to fragments that started
        // them; the forwarding below covers requests started on the activity itself.
        super.onActivityResult(requestCode, resultCode, data);
        // ImagePicker starts the camera and the gallery on the activity; the page's fragment takes them.
        Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(TagItem.Web_View.getValue());
        // Only photo and image-pick results are forwarded; any other request code is handled by
        // super alone.
        if (webViewFragment != null && (requestCode == AppConstants.REQUEST_TAKE_PHOTO || requestCode == AppConstants.REQUEST_PICK_IMAGE)) {
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Calls no super, so the default finish-on-back happens only if ActivityUtil does it.
        ActivityUtil.getInstance().onBackPressed(this);
    }

    /**
     * Gets the page type from the extras, titles the screen, and then commits the fragment while
     * allowing state loss and runs pending transactions at once, so it can be found by its tag
     * straight away.
     */
    private void initialise() {
        // Declare web view type.
        WebViewApi.WebViewType webViewType = null;
        // Declare item id.
        String itemId = null;

        // Get intent.
        Intent intent = getIntent();
        if (intent != null) {
            // Get extras.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Get item id.
                itemId = extras.getString("param_item_id");
                // A link action ordinal takes precedence over an item ordinal. If neither key is
                // present, Bundle.getInt returns 0 and ordinal 0 is looked up.
                if (extras.containsKey("param_link_action_ordinal")) {
                    // Get link action ordinal.
                    int ordinal = extras.getInt("param_link_action_ordinal");
                    // Get link action.
                    LinkAction linkAction = LinkAction.getType(ordinal);
                    // Get web view type.
                    webViewType = WebViewApi.WebViewType.getType(linkAction, null);
                } else {
                    // Get item ordinal.
                    int ordinal = extras.getInt("param_item_ordinal");
                    // Get web view type.
                    webViewType = WebViewApi.WebViewType.getType(ordinal);
                }
            }
        }

        // Without a page type there is nothing to load.
        if (webViewType == null) {
            // Reached when there is no intent, no extras, or neither lookup returns a type. The
            // return stops setting the title and adding a fragment to an activity that is
            // finishing.
            finish();
            return;
        }

        // Set activity title.
        setActivityTitle(webViewType);

        // Create web view fragment.
        WebViewFragment webViewFragment = new WebViewFragment();
        // Set data.
        webViewFragment.setData(webViewType, itemId);

        // Get fragment manager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Get fragment transaction.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace fragment.
        fragmentTransaction.replace(R.id.frameLayout_container, webViewFragment, TagItem.Web_View.getValue());
        // Commit.
        fragmentTransaction.commitAllowingStateLoss();
        // Execute pending transactions.
        fragmentManager.executePendingTransactions();
    }

    /**
     * webViewType cannot be null here because initialise returns first. Types not listed leave
     * title null and that null is passed to setTitle. The five group pages all share the side
     * menu's Groups text.
     */
    private void setActivityTitle(WebViewApi.WebViewType webViewType) {
        // Declare activity title.
        String title = null;

        switch (webViewType) {
            case VIEW_GROUP_MEMBERS:
            case VIEW_GROUP_ABOUT:
            case VIEW_GROUP:
            case CREATE_GROUP:
            case ALL_GROUPS:
                title = SideMenuItemsEnum.GROUPS.getText();
                break;

            case PRIVACY_SETTINGS:
                title = getString(R.string.label_privacy_settings);
                break;

            case LOCAL_SUBURBS_SETTINGS:
                title = getString(R.string.label_local_suburbs);
                break;

            case SMS_SETTINGS:
                title = getString(R.string.label_sms_settings);
                break;

            case NOTIFICATIONS_SETTINGS:
                title = getString(R.string.label_notification_settings);
                break;

            case EMAIL_SETTINGS:
                title = getString(R.string.label_email_preferences);
                break;

            case ACCOUNT_SETTINGS:
            // The general settings page and the account settings page share one title.
            case SETTINGS:
                title = getString(R.string.label_account_settings);
                break;
        }

        setTitle(title);
    }
}
