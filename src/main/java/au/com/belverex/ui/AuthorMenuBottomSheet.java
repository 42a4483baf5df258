/*
 * A bottom-sheet menu of author actions for one feed item: edit it, delete it, or switch its
 * replies on or off. newInstance writes the adapter, item, list position, navigation flags, reply
 * row view and an optional listener straight into fields. onCreateView inflates the layout, and
 * initialise decides from the item's type and origin scope which labels show and what they do.
 * Edits start WritePostActivity or PostReplyEditActivity through the host Activity, delete goes
 * through a confirmation dialog, and reply toggling calls PostReplyHandler and then updates the
 * item, reply row and adapter. Every label's click handler calls finish() right after starting its
 * action.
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

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PostGeoLocationData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostDeleteHandler;
import au.com.belverex.api.handlers.PostReplyHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.ImageSize;
import au.com.belverex.type.ItemOriginScope;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.post.WritePostActivity;
import au.com.belverex.ui.utils.DialogNotification;

import java.util.ArrayList;

public class AuthorMenuBottomSheet extends BaseMenuBottomSheet {

    /**
     * The item the menu acts on; its id goes into every request and edit Intent, and initialise
     * reads it, so newInstance must have set it before the view is created.
     */
    private PostData postData;
    /**
     * goBack and goBackData are only passed on unchanged as extras to WritePostActivity.
     */
    private boolean goBack;
    private boolean goBackData;
    /**
     * Index of the item in feedListAdapter, used to remove a deleted reply, to report a deleted
     * post to the listener, and as an edit extra.
     */
    private int position;

    private FeedListAdapter feedListAdapter;
    /**
     * May be null; each call on it is guarded by a null check.
     */
    private FeedListAdapter.OnPostActionListener postActionListener;

    /**
     * The row that shows replies in the feed, hidden or shown after a toggle succeeds; may be
     * null.
     */
    private View replyLayout;

    /**
     * State goes into fields rather than into a Bundle of arguments, so a sheet built any other
     * way would have a null postData.
     */
    public static AuthorMenuBottomSheet newInstance(FeedListAdapter feedListAdapter, PostData postData, int position, boolean goBack, boolean goBackData,
                                                    View replyLayout, FeedListAdapter.OnPostActionListener postActionListener) {
        AuthorMenuBottomSheet fragment = new AuthorMenuBottomSheet();
        fragment.feedListAdapter = feedListAdapter;
        fragment.postActionListener = postActionListener;
        fragment.postData = postData;
        fragment.position = position;
        fragment.goBack = goBack;
        fragment.goBackData = goBackData;
        fragment.replyLayout = replyLayout;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_list_auther_post_item, container, false);
        initialise(view);
        return view;
    }

    /**
     * Only a Regular item from Member scope counts as an editable post, while every Reply can be
     * edited. For example, a Regular item from LeadsForum scope gets neither edit option, and a
     * Reply gets edit but never the reply toggle.
     */
    private void initialise(final View view) {
        final ItemType type = postData.getItemType();
        final ItemOriginScope scope = postData.getItemOriginScope();
        final boolean editable = type == ItemType.Regular && scope == ItemOriginScope.Member;
        final boolean replyItem = type == ItemType.Reply;

        initialiseEdit(view, editable, replyItem);
        initialiseDelete(view, replyItem);

        initialiseDisableReplies(view, replyItem);
    }

    /**
     * The edit label starts hidden and is shown only for an editable post or a reply; the click
     * then opens the matching editor.
     */
    private void initialiseEdit(View view, boolean editable, final boolean replyItem) {
        final TextView labelEdit = (TextView) view.findViewById(R.id.textView_edit);
        labelEdit.setVisibility(View.GONE);
        if (editable || replyItem) {
            labelEdit.setVisibility(View.VISIBLE);
            labelEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (replyItem) {
                        editReply();
                    } else {
                        editPost();
                    }
                    finish();
                }
            });
        }
    }

    /**
     * The delete label's visibility is not changed here; its click opens the confirmation and
     * closes the sheet at the same time, so the dialog is shown with the sheet's context before
     * finish().
     */
    private void initialiseDelete(View view, final boolean replyItem) {
        final TextView labelDelete = (TextView) view.findViewById(R.id.textView_delete);
        labelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmationDialog(replyItem);
                finish();
            }
        });
    }

    /**
     * The toggle label is shown for posts and hidden for replies.
     */
    private void initialiseDisableReplies(View view, boolean replyItem) {
        final TextView labelDisableReplies = (TextView) view.findViewById(R.id.textView_disable_replies);
        labelDisableReplies.setVisibility(View.VISIBLE);
        if (replyItem) {
            labelDisableReplies.setVisibility(View.GONE);
        } else {
            int iconId;
            int stringId;
            View.OnClickListener onClickListener;
            // The label offers the opposite of the current state: a post with replies turned off
            // offers enable, otherwise disable.
            if (postData.isNoReplies()) {
                iconId = R.drawable.selector_icon_enable_reply;
                stringId = R.string.label_enable_replies;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enableReplies();
                        finish();
                    }
                };
            } else {
                iconId = R.drawable.selector_icon_disable_reply;
                stringId = R.string.label_disable_replies;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        disableReplies();
                        finish();
                    }
                };
            }
            labelDisableReplies.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            labelDisableReplies.setText(stringId);
            labelDisableReplies.setOnClickListener(onClickListener);
        }
    }

    /**
     * Collects the item's text, attachments, category, location and feed context into extras for
     * WritePostActivity. For example, a Regular item from LeadsForum scope gives activeFeedType 2
     * and source "leads_forum_post", and no group id is added.
     */
    private void editPost() {
        final Activity context = getActivity();
        final ItemType type = postData.getItemType();
        final ItemOriginScope scope = postData.getItemOriginScope();

        // The feed type drives both the source string and whether a group id is sent, so it is
        // worked out first.
        final int activeFeedType = getFeedType(type, scope);
        final boolean isStrataGroup = isStrataGroup();
        final String source = getSource(activeFeedType);
        final String homeFeedSelection = getHomeFeedSelection(context);
        final String subject = postData.getSubject();
        final String message = postData.getMessage();

        final Intent intent = new Intent(context, WritePostActivity.class);
        intent.putExtra("paramPostId", postData.getId());
        intent.putExtra("subject", subject);
        intent.putExtra("textParam", message);
        intent.putExtra("param_position", position);
        intent.putExtra("param_go_back", goBack);
        intent.putExtra("param_go_back_data", goBackData);
        intent.putExtra("HomeFeedSelection", homeFeedSelection);
        // The group id is sent only when getFeedType returned 3.
        if (activeFeedType == 3) {
            intent.putExtra("param_select_group_id", postData.getGroupId());
        }
        intent.putExtra("isStrataGroup", isStrataGroup);
        // Resolves to a category id from the cached category tree, or null if no match.
        intent.putExtra("categoryId", getCategory(context, postData));
        intent.putStringArrayListExtra("documentListParam", postData.getAttachmentDocumentList());
        intent.putStringArrayListExtra("imageUrlParam", postData.getAttachmentImageUrls(ImageSize.SMALL));
        intent.putStringArrayListExtra("originalImageUrlParam", postData.getAttachmentImageUrls(ImageSize.ORIGINAL));
        intent.putExtra("activeFeedType", activeFeedType);
        intent.putExtra("param_write_post_source", source);

        // Location is optional. Coordinates are read as [longitude, latitude], the GeoJSON order,
        // so a one-element list sends longitude with no latitude, and an empty list sends neither.
        final PostGeoLocationData locationData = postData.getGeoLocation();
        if (locationData != null) {
            final ArrayList<Double> coordinates = locationData.getCoordinates();
            if (coordinates != null && !coordinates.isEmpty()) {
                intent.putExtra("longitude", coordinates.get(0).doubleValue()); // longitude
                if (coordinates.size() > 1) {
                    intent.putExtra("latitude", coordinates.get(1).doubleValue()); // latitude
                }
            }
            final PostGeoLocationData.GeoLocationProperties properties = locationData.getProperties();
            if (properties != null) {
                intent.putExtra("fromParam", properties.getAddress());
            }
        }

        // The request goes through the Activity, so the result with code AppConstants.REQUEST_CODE
        // is delivered to the Activity, not to this fragment.
        context.startActivityForResult(intent, AppConstants.REQUEST_CODE);
    }

    /**
     * Reads the author's name, small avatar URL and suburb from postData.getAccount(), so the
     * reply must carry an account with an avatar.
     */
    private void editReply() {
        final Activity context = getActivity();
        final Intent intent = new Intent(context, PostReplyEditActivity.class);
        intent.putExtra("paramPostReplyId", postData.getId());
        intent.putExtra("paramReplyUser", postData.getAccount().getName());
        intent.putExtra("paramReplyUserThumbnail", postData.getAccount().getAvatar().getSmall());
        intent.putExtra("paramReplyUserFrom", postData.getAccount().getSuburbName());
        intent.putExtra("message", postData.getMessage());
        // The result comes back to the Activity with request code AppConstants.REQUEST_CODE_EDIT.
        context.startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    /**
     * The title is the label_delete string, a space, then "reply" or "post"; the same word fills
     * the first placeholder of label_are_you_sure_delete.
     */
    private void showDeleteConfirmationDialog(final boolean replyItem) {
        final Context context = getContext();
        final String objectName = replyItem ? "reply" : "post";
        final String dialogTitle = String.format("%1$s %2$s", getString(R.string.label_delete), objectName);
        final String dialogMessage = String.format(getString(R.string.label_are_you_sure_delete), objectName);

        // confirmation
        DialogNotification.getInstance().show(context,
                dialogTitle,
                dialogMessage,
                context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A deleted reply is removed from the adapter at once, before the server
                        // answers. A deleted post is left to the listener's onPostDeleted to
                        // remove.
                        if (replyItem) {
                            deleteReply(context);
                            if (postActionListener != null) {
                                postActionListener.onReplyDeleted();
                            }
                            feedListAdapter.removeItem(position);
                        } else {
                            deletePost(context);
                            if (postActionListener != null) {
                                postActionListener.onPostDeleted(position);
                            }
                        }
                    }
                },
                context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Success needs no handling, since the item was already handed off for removal. A failure
     * message shows only while the adapter is still active, and setContentChanged runs as soon as
     * the request is issued, whatever its outcome.
     */
    private void deletePost(final Context context) {
        PostDeleteHandler.deletePost(context, postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {

            }

            @Override
            public void onFailure(int status, String error) {
                if (feedListAdapter.isActive()) {
                    BasicErrorHandler.displayMessage(context, status, error);
                }
            }
        });
        feedListAdapter.setContentChanged();
    }

    /**
     * Success refreshes the list only while the adapter is active; setContentChanged runs as soon
     * as the request is issued.
     */
    private void deleteReply(final Context context) {
        PostReplyHandler.deleteReply(context, postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (feedListAdapter.isActive()) {
                    feedListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int status, String error) {
                if (feedListAdapter.isActive()) {
                    BasicErrorHandler.displayMessage(context, status, error);
                }
            }
        });
        feedListAdapter.setContentChanged();
    }

    /**
     * On success the reply row is hidden, the item is marked as having no replies and the list is
     * redrawn, so the next menu on this item offers enable. On failure the error shows only while
     * the adapter is active.
     */
    private void disableReplies() {
        final Context context = getContext();
        PostReplyHandler.disableReplies(context, postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                setReplyViewVisibility(View.GONE);
                postData.setNoReplies(true);
                feedListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status, String error) {
                if (feedListAdapter.isActive()) {
                    BasicErrorHandler.displayMessage(context, status, error);
                }
            }
        });
        feedListAdapter.setContentChanged();
    }

    /**
     * Mirror of disableReplies: on success the reply row is shown again and the item is marked as
     * open to replies before the list is redrawn.
     */
    private void enableReplies() {
        final Context context = getContext();
        PostReplyHandler.enableReplies(context, postData.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                setReplyViewVisibility(View.VISIBLE);
                postData.setNoReplies(false);
                feedListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status, String error) {
                if (feedListAdapter.isActive()) {
                    BasicErrorHandler.displayMessage(context, status, error);
                }
            }
        });
        feedListAdapter.setContentChanged();
    }

    /**
     * Skips quietly when no reply row was supplied.
     */
    private void setReplyViewVisibility(int visibility) {
        if (replyLayout != null) {
            replyLayout.setVisibility(visibility);
        }
    }

    // 1: regular feed, 2: leads forum, 3: group
    private int getFeedType(ItemType type, ItemOriginScope scope) {
        // For example, Regular from LeadsForum gives 2, Regular from Member gives 1, and Regular
        // from BusinessToResident or any Reply gives 3.
        int feedType;
        if (type == ItemType.Regular && scope != ItemOriginScope.BusinessToResident) {
            if (scope == ItemOriginScope.LeadsForum) {
                feedType = 2;
            } else {
                feedType = 1;
            }
        } else {
            feedType = 3;
        }
        return feedType;
    }

    /**
     * Walks extras, then group data, then group type; a null at any step gives false, and the
     * match is the exact, case-sensitive string "strata".
     */
    private boolean isStrataGroup() {
        if (postData != null) {
            final PostData.PostExtrasData extrasData = postData.getExtras();
            if (extrasData != null) {
                final PostData.PostGroupData groupData = extrasData.getGroupData();
                if (groupData != null) {
                    final String groupType = groupData.getType();
                    if (groupType != null) {
                        return groupType.equals("strata");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the post's category names in the cached categories and returns the matching child
     * category's _id. The result is null when the post, the cache, the names or the match is
     * missing.
     */
    private String getCategory(Context context, PostData postData) {
        String category = null;
        if (postData != null) {
            final CategoriesData categoriesData = Preferences.getCategories(context);
            final String[] categoryNameList = postData.getCategories();
            if (categoriesData != null && categoryNameList != null) {
                final CategoryData categoryData = categoriesData.getChildCategory(categoryNameList);
                if (categoryData != null) {
                    category = categoryData.get_id();
                }
            }
        }
        return category;
    }

    /**
     * Maps the stored active feed type to a side-menu label, or returns null when no user account
     * is stored.
     */
    private String getHomeFeedSelection(Context context) {
        String homeFeedSelection = null;
        final AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
        if (accountBasicsData != null) {
            int feedType = Preferences.getUserActiveFeedType(context);
            // For a user who is not a lead, a stored 4 is moved to 5 before the lookup, so such a
            // user gets the entry after it; a lead with 4 keeps 4.
            if (!accountBasicsData.isLead() && (feedType == 4)) {
                feedType = feedType + 1;
            }
            final SideMenuItemsEnum sideMenuItemsEnum = SideMenuItemsEnum.getType(feedType);
            homeFeedSelection = sideMenuItemsEnum.getText();
        }
        return homeFeedSelection;
    }

    /**
     * Any feed type other than 2 or 3, including 1, gives "feed_post".
     */
    private String getSource(int activeFeedType) {
        String source = "feed_post";
        if (activeFeedType == 3) {
            source = "group_post";
        } else if (activeFeedType == 2) {
            source = "leads_forum_post";
        }
        return source;
    }
}
