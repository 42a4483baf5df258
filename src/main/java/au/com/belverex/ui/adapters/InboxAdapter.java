/*
 * Shows inbox or archive conversations as list rows, where tapping a row's avatar flips it to a
 * back side and slides in an action panel that archives or unarchives that conversation. The ids
 * of rows whose panel is open are kept in archiveIdList, so getView can restore each row's open or
 * closed state when recycled rows scroll back into view. Tapping the panel calls moveMessage,
 * which swaps the row content for a progress bar and asks InboxHandler to archive (INBOX) or
 * unarchive (ARCHIVE) the conversation. On success, removeItem drops the item from the list shared
 * with ArrayAdapter and refreshes the list. Server callbacks return early once the fragment is no
 * longer active.
 */
package au.com.belverex.ui.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetInboxData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.InboxHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.UserAccount;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.InboxType;
import au.com.belverex.ui.inbox.InboxFragment;
import au.com.belverex.utils.CustomDate;

import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends ArrayAdapter<GetInboxData.InboxItemData> {

    /**
     * Taken from the fragment's activity once, at construction; used to inflate rows, load
     * avatars, format times and call InboxHandler.
     */
    private final Activity context;
    private final InboxFragment inboxFragment;
    /**
     * The same list handed to the ArrayAdapter superclass, so removing from it in removeItem
     * changes what the list shows once notifyDataSetChanged runs.
     */
    private final ArrayList<GetInboxData.InboxItemData> items;
    /**
     * Selects the server call in moveMessage and the panel's colour and label in getView.
     */
    private final InboxType type;
    /**
     * The signed-in user's account, read once; only its timezone is used, to format each row's
     * time.
     */
    private final AccountBasicsData accountBasicData;

    /**
     * Ids of conversations whose action panel is open; addArchiveView keeps it free of duplicates.
     */
    private List<String> archiveIdList = null;

    public InboxAdapter(InboxFragment inboxFragment, ArrayList<GetInboxData.InboxItemData> items, InboxType type) {
        super(inboxFragment.getActivity(), R.layout.inbox_list_item, items);
        this.context = inboxFragment.getActivity();
        this.inboxFragment = inboxFragment;
        this.items = items;
        this.type = type;
        this.accountBasicData = Preferences.getUserAccount(context);
        this.archiveIdList = new ArrayList<String>();
    }


    /**
     * Caches the row's child views and is stored as the row's tag, so each view is looked up only
     * when the row is first inflated.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView image;
        ImageView avatarTagImageView;
        RelativeLayout imageBack;
        TextView textViewPersonName;
        TextView textViewTime;
        View lineUnread;
        View archiveLayout;
        TextView archiveText;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            // Click listeners are attached only when a row is inflated, so they read the
            // conversation id from the clicked view's tag at click time, and getView resets those
            // tags on every bind.
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.inbox_list_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.textTitle);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.imageView1);
            viewHolder.avatarTagImageView = (ImageView) rowView.findViewById(R.id.imageView_avatar_tag);

            // Front side of the avatar: mark this conversation's panel as open, then flip the
            // avatar and slide the panel in.
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = String.valueOf(v.getTag());
                    addArchiveView(id);
                    flip(v, true);
                }
            });
            viewHolder.imageBack = (RelativeLayout) rowView.findViewById(R.id.imageViewBack);
            // Back side: forget the open state and flip back, sliding the panel out.
            viewHolder.imageBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = String.valueOf(v.getTag());
                    removeArchiveView(id);
                    flip(v, false);
                }
            });
            viewHolder.textViewPersonName = (TextView) rowView.findViewById(R.id.textPersonName);
            viewHolder.textViewTime = (TextView) rowView.findViewById(R.id.textTime);
            viewHolder.lineUnread = rowView.findViewById(R.id.lineUnread);

            viewHolder.archiveLayout = rowView.findViewById(R.id.viewArchive);
            viewHolder.archiveLayout.setVisibility(View.GONE);
            // The panel's parent is the row's RelativeLayout, which moveMessage uses to find the
            // progress bar and content views.
            viewHolder.archiveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = String.valueOf(v.getTag());
                    moveMessage(id, (RelativeLayout) v.getParent());
                }
            });
            viewHolder.archiveText = (TextView) rowView.findViewById(R.id.textArchive);

            rowView.setTag(viewHolder);
        }
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        GetInboxData.InboxItemData inboxItemData = items.get(position);
        String id = inboxItemData.getId();
        // Tag every clickable view with the current id, since a recycled row would otherwise still
        // carry the previous conversation's id.
        holder.textViewPersonName.setTag(id);
        holder.archiveLayout.setTag(id);
        holder.image.setTag(id);
        holder.imageBack.setTag(id);

        holder.text.setText(Html.fromHtml(inboxItemData.getSubject()));

        // With no avatar URL, any pending Picasso load is cancelled and the image cleared, so a
        // recycled row neither shows nor later receives another conversation's avatar.
        if (inboxItemData.getParticipant().getAvatar().getMedium() != null) {
            Picasso.with(context).load(inboxItemData.getParticipant().getAvatar().getMedium()).into(holder.image);
        } else {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
        // Tag the avatar depending on whether the participant is staff, lead, verified or neither

        int visibility = View.GONE;
        AccountBasicsData accountBasicsData = items.get(position).getParticipant();
        if (!accountBasicsData.isStaffMember()) {
            UserAccount userAcc = UserAccount.getType(accountBasicsData.getType());

            if (userAcc == UserAccount.Residential) {
                if (accountBasicsData.isLead()) {
                    holder.avatarTagImageView.setImageResource(R.drawable.leadmember);
                    visibility = View.VISIBLE;
                } else if (accountBasicsData.isVerified()) {
                    holder.avatarTagImageView.setImageResource(R.drawable.verifieduser);
                    visibility = View.VISIBLE;
                } else {
                    holder.avatarTagImageView.setImageBitmap(null);
                }
            } else {
                holder.avatarTagImageView.setImageBitmap(null);
            }
        } else {
            holder.avatarTagImageView.setImageResource(R.drawable.teammember);
            visibility = View.VISIBLE;
        }
        holder.avatarTagImageView.setVisibility(visibility);

        // The participant's name is URL-decoded before display.
        holder.textViewPersonName.setText(URLDecoder.decode(inboxItemData.getParticipant().getName()));
        // Relative time since the last activity, computed in the signed-in user's timezone.
        holder.textViewTime.setText(new CustomDate(inboxItemData.getDateOfLastActivity().getDate(), accountBasicData.getTimezone(), context).getFormatedIntervalUntilNow());

        // INVISIBLE rather than GONE keeps the unread marker's space, so read and unread rows line
        // up.
        holder.lineUnread.setVisibility(inboxItemData.isRead() ? View.INVISIBLE : View.VISIBLE);

        holder.textViewPersonName.setTextColor(inboxItemData.isRead() ? getContext().getResources().getColor(R.color.inbox_read_sender) : getContext().getResources().getColor(R.color.inbox_unread));
        holder.text.setTextColor(inboxItemData.isRead() ? getContext().getResources().getColor(R.color.inbox_read) : getContext().getResources().getColor(R.color.inbox_unread));
        holder.textViewTime.setTextColor(inboxItemData.isRead() ? getContext().getResources().getColor(R.color.inbox_read) : getContext().getResources().getColor(R.color.inbox_unread));


        // Green panel labelled for moving back to the inbox when viewing the archive, dark panel
        // labelled for archiving otherwise.
        holder.archiveLayout.setBackgroundColor(type == InboxType.INBOX ? getContext().getResources().getColor(R.color.inbox_dark_archive) : getContext().getResources().getColor(R.color.main_green));
        holder.archiveText.setText(type == InboxType.INBOX ? getContext().getResources().getString(R.string.archive_small) : getContext().getResources().getString(R.string.inbox_small));

        // Restore the flip state without animating, because a recycled row may have been left in
        // the other state: open means front rotated edge-on (90°), back side shown flat, panel
        // visible and row highlighted; closed is the reverse.
        boolean archiveOpen = showArchiveView(id);
        visibility = archiveOpen ? View.VISIBLE : View.GONE;
        holder.archiveLayout.setVisibility(visibility);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setRotationY(archiveOpen ? 90f : 0f);
        holder.imageBack.setVisibility(archiveOpen ? View.VISIBLE : View.GONE);
        holder.imageBack.setRotationY(archiveOpen ? 0f : 90f);
        RelativeLayout rowLayout = (RelativeLayout) holder.archiveLayout.getParent();
        rowLayout.setBackgroundColor(archiveOpen ? getContext().getResources().getColor(R.color.inbox_selected) : Color.WHITE);
        // A recycled row may still show the progress bar from an earlier moveMessage, so the
        // content is always shown again on bind.
        hideProgress(rowLayout);


        return rowView;
    }

    /**
     * Runs in two 500 ms stages, rotating the visible side 0°→90° and then the other side 90°→0°,
     * and only then slides the panel, so the panel moves about one second after the tap; v's
     * parent must be the RelativeLayout that holds both avatar sides.
     */
    private void flip(View v, boolean isShowArchiveLayout) {
        RelativeLayout parent = (RelativeLayout) v.getParent();
        View toFlipRight = parent.findViewById(R.id.imageView1);
        View toFlipLeft = parent.findViewById(R.id.imageViewBack);
        View c1 = isShowArchiveLayout ? toFlipRight : toFlipLeft;
        View c2 = isShowArchiveLayout ? toFlipLeft : toFlipRight;

        ObjectAnimator flip1to2 = ObjectAnimator.ofFloat(c1, "rotationY", 0f, 90f);
        flip1to2.setDuration(500);
        // Rotate the visible side away first and show the other side after the animation ends

        flip1to2.setInterpolator(new AccelerateDecelerateInterpolator());
        flip1to2.start();
        final View viewToShow = c2;
        flip1to2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a1) {

            }

            @Override
            public void onAnimationEnd(Animator a1) {

                // The first side is left at 90°, edge-on, instead of being hidden, which matches
                // the state getView restores for an open row.
                viewToShow.setVisibility(View.VISIBLE);

                ObjectAnimator flip2to3 = ObjectAnimator.ofFloat(viewToShow, "rotationY", 90f, 0f);
                flip2to3.setDuration(500);
                flip2to3.setInterpolator(new AccelerateDecelerateInterpolator());
                flip2to3.start();

                // slide the archive view in or out after the animation ends

                flip2to3.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator a2) {

                    }

                    @Override
                    public void onAnimationEnd(Animator a2) {
                        // Two levels up from the tapped avatar is the row layout holding
                        // viewArchive; the highlight colour set here matches what getView applies
                        // for an open or closed row.
                        slideToArchive(isShowArchiveLayout, (RelativeLayout) v.getParent().getParent());
                        if (isShowArchiveLayout) {
                            ((RelativeLayout) v.getParent().getParent()).setBackgroundColor(getContext().getResources().getColor(R.color.inbox_selected));
                        } else {
                            ((RelativeLayout) v.getParent().getParent()).setBackgroundColor(Color.WHITE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator a2) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator a2) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator a3) {

            }

            @Override
            public void onAnimationRepeat(Animator a4) {

            }
        });
    }

    private void slideToArchive(boolean showArchiveView, RelativeLayout v) {
        // The panel is looked up inside the given row, so only that row's panel slides.
        View nextVisibile = v.findViewById(R.id.viewArchive);
        if (showArchiveView) {
            slideOpen(nextVisibile);
        } else {
            slideClose(nextVisibile);
        }
    }

    private void slideOpen(View v) {
        // The slide-in animation comes from the right_to_left resource and the slide-out from
        // left_to_right.
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left));
        v.setVisibility(View.VISIBLE);
    }

    private void slideClose(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_to_right));
        v.setVisibility(View.GONE);
    }

    private void moveMessage(final String itemId, final View v) {

        // The panel is hidden and the row content swapped for a progress bar before the request,
        // so the same conversation cannot be sent twice while it is in flight.
        showProgress(v);

        v.findViewById(R.id.viewArchive).setVisibility(View.GONE);

        if (type == InboxType.INBOX) {
            InboxHandler.archiveConversation(context, itemId, new ApiCallback() {

                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Data response) {
                    // The fragment may have gone while the request ran; returning here avoids
                    // touching its views.
                    if (!inboxFragment.isActive()) {
                        return;
                    }
                    removeItem(itemId, v);
                }

                @Override
                public void onFailure(int error, String errorMsg) {
                    if (!inboxFragment.isActive()) {
                        return;
                    }
                    // On failure the row is shown again and the error is displayed; the
                    // conversation stays in the list.
                    hideProgress(v);
                    BasicErrorHandler.displayMessage(context, error, errorMsg);
                }
            });

        } else if (type == InboxType.ARCHIVE) {

            InboxHandler.unarchiveConversation(context, itemId, new ApiCallback() {

                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Data response) {
                    if (!inboxFragment.isActive()) {
                        return;
                    }
                    removeItem(itemId, v);
                }

                @Override
                public void onFailure(int error, String errorMsg) {
                    if (!inboxFragment.isActive()) {
                        return;
                    }
                    hideProgress(v);
                    BasicErrorHandler.displayMessage(context, error, errorMsg);
                }
            });
        }
    }

    private void removeItem(String itemId, View v) {

        // Looks the item up by id again because the list may have changed since the tap; if the id
        // is gone (-1), nothing changes.
        int itemIndex = getItemIndex(itemId);
        if (itemIndex != -1 && itemIndex < items.size()) {
            items.remove(itemIndex);
            // Forgets the open state as well, so archiveIdList does not keep ids of removed items.
            removeArchiveView(itemId);
            hideProgress(v);
            notifyDataSetChanged();
        }
    }


    /**
     * The given view must contain both progressBar and layoutInbox; these two helpers always set
     * them to opposite states.
     */
    private void hideProgress(View v) {
        v.findViewById(R.id.progressBar).setVisibility(View.GONE);
        v.findViewById(R.id.layoutInbox).setVisibility(View.VISIBLE);
    }

    private void showProgress(View v) {
        v.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        v.findViewById(R.id.layoutInbox).setVisibility(View.GONE);
    }


    /**
     * Linear scan that returns the first matching index, or -1 when the list is null or holds no
     * such id.
     */
    private int getItemIndex(String itemId) {
        int index = -1;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId().equals(itemId)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Add view for internal storage .
     * The view id is added to archiveIdList, in order to show the same view on scrolling the list
     */
    private void addArchiveView(String id) {
        // Adding only absent ids keeps the list duplicate-free, which removeArchiveView relies on
        // because it removes only the first match.
        if (!showArchiveView(id)) {
            archiveIdList.add(id);
        }
    }

    /**
     * Remove the view id, when the view is removed
     */
    private void removeArchiveView(String id) {
        for (int i = 0; i < archiveIdList.size(); i++) {
            if (archiveIdList.get(i).equals(id)) {
                archiveIdList.remove(i);
                break;
            }
        }
    }

    /*Verify if an id of view should be shown on scrolling .
     NOTE: the same id cannot be repeated. Verification should be made before add new view id
     */
    private boolean showArchiveView(String id) {
        // Linear scan of the open ids, run once for every row bind.
        boolean show = false;
        for (int i = 0; i < archiveIdList.size(); i++) {
            if (archiveIdList.get(i).equals(id)) {
                show = true;
                break;
            }
        }
        return show;
    }

}
