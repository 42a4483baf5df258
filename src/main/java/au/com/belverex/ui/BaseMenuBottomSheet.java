/*
 * Base for bottom-sheet menus over posts and accounts, giving subclasses shared actions. Mute,
 * unmute and favourite calls go through the API handlers asynchronously. A favourite change
 * updates the local PostData only when the server reports success. Each report action starts a
 * report activity for a result and then dismisses the sheet. The active flag records whether the
 * sheet's dialog has been created and the fragment not yet destroyed.
 */
package au.com.belverex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;

import au.com.belverex.AppConstants;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostFavouriteHandler;
import au.com.belverex.api.handlers.PostMuteHandler;

import com.google.gson.Gson;

public abstract class BaseMenuBottomSheet extends BottomSheetDialogFragment {

    /**
     * True from dialog creation until onDestroy, so subclasses can check it before touching the
     * sheet from asynchronous callbacks.
     */
    private boolean active = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        active = true;
        return dialog;
    }

    @Override
    public void onDestroy() {
        active = false;
        super.onDestroy();
    }

    boolean isActive() {
        return active;
    }

    void finish() {
        dismiss();
    }

    /**
     * Both callbacks are empty; the result of muting is neither shown nor stored here.
     */
    void blockUser(String userId) {
        PostMuteHandler.muteAccount(getContext(), userId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }
        });
    }

    void unBlockUser(String userId) {
        PostMuteHandler.unmuteAccount(getContext(), userId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }
        });
    }

    void intentPostReportMessageActivity(String itemId, String itemKey, ReportItem reportItem) {
        // The report item crosses to the next activity as a JSON string in an extra, so it does
        // not need to be Parcelable.
        String reportItemJsonData = new Gson().toJson(reportItem);
        Intent intent = new Intent(getContext(), ReportItemReasonActivity.class);
        intent.putExtra("param_item_id", itemId);
        intent.putExtra("param_item_type", itemKey);
        intent.putExtra("param_item_json_data", reportItemJsonData);
        // Both report launches use request code AppConstants.REQUEST_CODE_REPORT and dismiss the
        // sheet right after starting.
        startActivityForResult(intent, AppConstants.REQUEST_CODE_REPORT);
        finish();
    }

    void intentItemReportedActivity(String itemId, String itemKey, String item) {
        Intent intent = new Intent(getContext(), ItemReportedActivity.class);
        intent.putExtra("param_item_id", itemId);
        intent.putExtra("param_item_type", itemKey);
        intent.putExtra("param_item_key", item);
        // The flag extra is always true from this sheet.
        intent.putExtra("param_item_flag", true);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_REPORT);
        finish();
    }

    /**
     * The account id is copied to a final local so the callback can use it. On failure the post's
     * favoured state is left untouched.
     */
    void addItemAsFavourite(final PostData itemData, String currentAccountUuid) {
        String postId = itemData.getId();
        final String accountId = currentAccountUuid;
        PostFavouriteHandler.setFavourite(getContext(), postId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                itemData.setFavoredBy(accountId);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }
        });
    }

    void removeItemAsFavourite(final PostData itemData, String currentAccountUuid) {
        String postId = itemData.getId();
        final String accountId = currentAccountUuid;
        PostFavouriteHandler.removeFavourite(getContext(), postId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                itemData.removeFavoredBy(accountId);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }
        });
    }

}
