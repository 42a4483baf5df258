/*
 * Feeds an Android list of account notifications with ad rows from an AdListAdapter mixed in. Each
 * list position is first tested against adListAdapter to decide what it is. Ad rows are drawn by
 * that adapter. Notification rows are mapped back to their index in items through getItemPosition
 * and drawn by getNotificationView. That method reuses a cached ViewHolder, picks the wording,
 * avatar URL and type icon from the notification's type and metadata, and builds bold-highlighted
 * text through the createSpannable overloads. The signed-in account, read from Preferences at
 * construction, supplies the timezone for dates and the suburb compared in location labels.
 */
package au.com.belverex.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.ImageItem;
import au.com.belverex.api.data.NotificationsList;
import au.com.belverex.api.data.Sender;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.NotificationType;
import au.com.belverex.ui.utils.CircleTransformation;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
	/**
	 * Holds the child views of one inflated notification row so a recycled row skips the
	 * findViewById lookups; the holder is stored as the row's tag and read back when the row is
	 * passed in again.
	 */
	static class ViewHolder {
		ImageView imageAvatar;
		TextView textNotification;
		TextView textDate;
		ImageView imageNotificationType;
		TextView alertText;
	}
	
	
	/**
	 * Log tag for the per-row notification type debug line in getNotificationView.
	 */
	private static final String TAG = "NotificationsAdapter";

	private final Context context;
	/**
	 * Kept by reference, not copied, so later changes to the caller's list are what this adapter
	 * counts and draws; a null list counts as no notifications in getItemCount.
	 */
	private final List<NotificationsList.Data.Item> items;
	/**
	 * Read once from Preferences at construction; its timezone formats row dates, its suburb id
	 * drives getLocationLabel, and it is handed to the ad adapter.
	 */
	private final AccountBasicsData accountBasicData;
	/**
	 * Decides which list rows are ads and draws them; every row-mapping method here asks it before
	 * touching items.
	 */
	private final AdListAdapter adListAdapter;
    
	
	/**
	 * The context is kept and used on every row for resources, inflation and Picasso, so it must
	 * stay usable for the adapter's whole life.
	 */
	public NotificationsAdapter(Context c, List<NotificationsList.Data.Item> notif) {
		this.context = c;
		this.items = notif;
		accountBasicData = Preferences.getUserAccount(c);
		
		adListAdapter = new AdListAdapter(c, accountBasicData);
	}

	// 1 for ad rows, 0 for notification rows
	@Override
	public int getItemViewType(int position) {
		// Uses the same test as getView and isAdClick, so the type reported for a row matches the
		// view built for it; ListView recycles views per type, so an ad view is not handed to the
		// notification path.
		return adListAdapter != null && adListAdapter.isAdViewItem(position, getItemCount()) ? 
				1 :
				0;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, 0 and 1, since ListView keeps one
		// recycling pool per type.
		return 2;
	}
	
	@Override
	public int getCount() {
		// The total row count is the notifications plus the ads adListAdapter places among those
		// rows. Its getCount counts rows, so it is asked again with the ads added (13 items take
		// the ad at row 14 too).
		int itemCount = getItemCount();
		return adListAdapter != null ? 
					itemCount + adListAdapter.getCount(itemCount + adListAdapter.getCount(itemCount)) :
					itemCount;
	}

	@Override
	public boolean isEmpty() {
		// The ad row alone does not make the list non-empty.
		return getItemCount() == 0;
	}
	
	/**
	 * Size of items without ads, treating a null list as zero; isEmpty, getCount and the ad tests
	 * all take this value.
	 */
	private int getItemCount() {
		return items != null ? items.size() : 0;
	}
	
	/**
	 * Turns a list row into an index in items. Rows before the ad adapter's interval index are
	 * unchanged. Later rows are shifted down by the ad count adListAdapter reports for that row.
	 * Only meaningful for notification rows; getNotificationView applies it after ad rows have
	 * already been routed away.
	 */
	public int getItemPosition(int position) {
		return (adListAdapter != null && adListAdapter.getViewIntervalIndex() <= position) ?
					position - adListAdapter.getCount(position) :
					position;
	}
	
	@Override
	public NotificationsList.Data.Item getItem(int position) {
		// Indexes items directly with the value given, so a caller holding a list row should pass
		// it through getItemPosition first; ad rows have no item here.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so an id names a row, not a particular notification.
		return position;
	}
	
	
	/**
	 * Lets a click handler tell ad rows from notification rows, using the same test getView uses.
	 */
	public boolean isAdClick(int position) {
		return adListAdapter != null && adListAdapter.isAdViewItem(position, getItemCount());
	}
	
    /**
     * InflateParams is silenced because getNotificationView inflates the row with a null parent.
     */
    @SuppressLint("InflateParams") @Override
    public View getView(int position, View view, ViewGroup parent) {
    	// Ad rows are handed to adListAdapter with the raw list position; only notification rows
    	// are remapped, inside getNotificationView.
    	return adListAdapter != null && adListAdapter.isAdViewItem(position, getItemCount()) ?
    				adListAdapter.getView(parent, view, position) :
    				getNotificationView(position, view);
    }
			
	private View getNotificationView(int position, View view) {
		
		// From here on, position is the index in items, not the list row; the debug log below
		// prints this index.
		position = getItemPosition(position);
		final NotificationsList.Data.Item item = items.get(position);
		
		ViewHolder holder;
		View result;
		String path = "";
		// Default type icon. Cases that never set imageId, such as most group cases, keep it,
		// while a value of 0 removes the icon.
		int imageId = R.drawable.group;
		SpannableString formattedText = null;
		
		// A fresh row is inflated and its children cached once, while a recycled row brings its
		// holder in its tag. Every view field below is therefore set on both paths, so it
		// overwrites whatever the previous notification left.
		if (view == null) {
			result = LayoutInflater.from(context).inflate(R.layout.notifications_list_item, null);

			holder = new ViewHolder();

			holder.textNotification = (TextView) result.findViewById(R.id.textNotification);
			holder.alertText = (TextView) result.findViewById(R.id.alertText);
			holder.textDate = (TextView) result.findViewById(R.id.textDate);
			holder.imageAvatar = (ImageView) result.findViewById(R.id.imageAvatar);
			holder.imageNotificationType = (ImageView) result.findViewById(R.id.imageNotificationType);
			
			result.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			result = view;
		}

    	// The item's raw type is mapped to the enum once and used both for the alert banner and
    	// for the switch below.
    	final NotificationType nt = NotificationType.getType(item.getNotificationType()); 
    	// Both branches are needed: a recycled row that last showed an urgent alert would
    	// otherwise keep its banner visible.
    	if (nt == NotificationType.UrgentAlertCreated) {
    		holder.alertText.setVisibility(View.VISIBLE);
    	} else {
    		holder.alertText.setVisibility(View.GONE);
    	}
    	
		// CustomDate turns the item timestamp, read in the account's timezone, into a text
		// interval up to now.
		holder.textDate.setText(new CustomDate(items.get(position).getTimestamp().getDate(), accountBasicData.getTimezone(), context).getFormatedIntervalUntilNow());
				
		// An isRead of 0 marks the notification unread; read rows are reset to white explicitly,
		// because a recycled row may still carry the unread colour.
		if (item.getIsRead().intValue() == 0) {
			result.setBackgroundColor(context.getResources().getColor(R.color.new_notification_bgr));
		} else {
			result.setBackgroundColor(Color.WHITE);
		}
		
    	
    	Log.d(TAG, "notification type (" + position + "):" + nt);
    	    	
    	final NotificationsList.Data.Item.NotificationMeta meta = item.getNotificationMeta();
    	NotificationsList.Data.Item.NotificationMeta.ModerationObject moderation;
    	// Each case sets the avatar URL in path and the text in formattedText, and sets imageId
    	// where it differs from the group default; the metadata getters a case calls show which
    	// fields that type relies on.
    	switch (nt) {
    		case InvitationAccepted: 
    			path = meta.getAvatar().getSmall();
    			// The neighbour wording passes the account name twice; createSpannable bolds only
    			// its first occurrence, twice over, because both lookups find the same index.
    			formattedText = meta.getNeighbour() ? 
    						createSpannable(R.string.invitation_accepted_neighbour, meta.getAccountName(), meta.getAccountName()) :
    						createSpannable(R.string.invitation_accepted, meta.getAccountName());    						
    			imageId = R.drawable.new_member;
    			break;
    		case EntityModeratedForGroupMember:
    			moderation = meta.getModerationObject();    			
    			path = getAvatar(item);
    			formattedText = createSpannable(R.string.item_group_removed, moderation.getGroupName(), meta.getReasonLabel());
    			break;
    		case EntityModeratedForAuthor:
    			moderation = meta.getModerationObject(); 
    			// The moderation type picks the wording. Account and group notices use a single
    			// approval wording whatever the status. Event and other items choose between
    			// removed and approved-to-stay from the status. The group branch keeps the default
    			// group icon.
    			final String type = moderation.getType();
    			path = getAvatar(item);
    			final boolean isRemoved = "removed".equals(meta.getStatus());
    			if ("account".equals(type)) {
    				formattedText = createSpannable(R.string.account_reported_reviewed_approved, meta.getReasonLabel());
    				imageId = R.drawable.new_member;
    			} else if ("event".equals(type)) {
    				formattedText = createSpannable(isRemoved ? R.string.item_event_reported_reviewed_removed : R.string.item_event_reported_reviewed_approved_to_stay, moderation.getTypeLabel(), meta.getReasonLabel());
    				imageId = R.drawable.event;
    			} else if ("group".equals(type)) {
    				formattedText = createSpannable(R.string.item_group_reported_approved_to_stay, moderation.getGroupName(), meta.getReasonLabel());
    			}else {
    				imageId = R.drawable.post;
    				formattedText = createSpannable(isRemoved ? R.string.item_moderated_removed : R.string.item_moderated_approved_to_stay, 
    						moderation.getTypeLabel(), meta.getReasonLabel());
    			}
    			break;
    		case EntityReportedForAuthor:
    			moderation = meta.getModerationObject();
    			path = getAvatar(item);
    			final String moderationType = moderation.getType();
    			// Same split by moderation type, but for report notices: group reports clear the
    			// type icon with 0, and other items use the with-group wording only when a group
    			// name is present.
    			if ("account".equals(moderationType)) {
    				formattedText = createSpannable(R.string.account_reported_for_admin, meta.getReasonLabel());
    				imageId = R.drawable.new_member;
    			} else if ("event".equals(moderationType)) {
    				formattedText = createSpannable(R.string.event_reported_for_admin, moderation.getName(), meta.getReasonLabel(), moderation.getTypeLabel());
    				imageId = R.drawable.event;
    			} else if ("group".equals(moderationType)) {
    				formattedText = createSpannable(R.string.item_group_reported_for_admin, moderation.getGroupName(), meta.getReasonLabel());
    				imageId = 0;
    			} else {
    				final String groupName = moderation.getGroupName();
    				final String objectType = moderation.getTypeLabel();
    				// The type label fills two placeholders, but the bold span lands only on its
    				// first occurrence.
    				formattedText = groupName == null ?
    							createSpannable(R.string.item_reported_for_author, objectType, meta.getReasonLabel(), objectType) :
    							createSpannable(R.string.item_group_reported_for_author, objectType, groupName, meta.getReasonLabel(), objectType);
    				imageId = R.drawable.post;
    			}
    			break;
    		case EntityReportedForGroupAdmin:
    			moderation = meta.getModerationObject(); 
    			final String objectType = moderation.getTypeLabel();
    			path = getAvatar(item);
    			formattedText = createSpannable(R.string.item_reported_for_group_admin, objectType, moderation.getGroupName(), meta.getReasonLabel());
    			break;
    		case EntityReportedForModerator:
    			moderation = meta.getModerationObject();
    			path = getAvatar(item);
    			formattedText = createSpannable(R.string.item_reported_for_moderator, moderation.getTypeLabel(), meta.getReasonLabel());
    			imageId = R.drawable.post;
    			break;
    		case ReplyCreatedOnUserPost:
    			path = meta.getReplyAuthorAvatar().getSmall();
    			formattedText = createSpannable(R.string.reply_created_on_user_post, meta.getReplyAuthorName());
    			imageId = R.drawable.post;
    			break;
    		case ThankOnReplyCreated:
    			path = meta.getThankerAuthorAvatar().getSmall();
    			formattedText = createSpannable(R.string.thank_on_reply_created, meta.getThankerAuthorName());
    			imageId = R.drawable.post;
    			break;	
    		case ThankOnPostCreated:
    			path = meta.getThankerAuthorAvatar().getSmall();
    			formattedText = createSpannable(R.string.thank_on_post_created, meta.getThankerAuthorName());
    			imageId = R.drawable.post;
    			break;
    		case BusinessApproved:
    			path = meta.getAvatar().getSmall();
    			formattedText = createSpannable(R.string.business_approved, meta.getBusinessName());
    			imageId = R.drawable.business;
    			break;
    		case PrivateMessageCreated:
    			path = meta.getSenderAvatar().getSmall();
    			formattedText = createSpannable(R.string.private_message_created, meta.getSenderName());
    			imageId = R.drawable.message;
    			break;
    		case ReplyCreatedOnPostUserReplied:
    			path = meta.getReplyAuthorAvatar().getSmall();
    			formattedText = createSpannable(R.string.reply_created_on_post_user_replied, meta.getReplyAuthorName());
    			imageId = R.drawable.post;
    			break;
    		case PostCreated:
    			path = meta.getAccountAvatar().getSmall();
    			formattedText = createSpannable(R.string.post_created, meta.getPostAuthor(), meta.getPostCategoryName());
    			imageId = R.drawable.post;
    			break;
    		case GroupCreated:
    			// Group cases read the name and avatar from meta.getGroup(), except
    			// GroupMemberLeaves, which takes its group name from getGroupName.
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_created, meta.getGroup().getName());
    			break;
    		case GroupPostCreated:
    			path = meta.getGroupProfilePhoto().getSmall();
    			// When the post author name equals the group name, the shorter by-group wording is
    			// used and takes one name; equals is called on getPostAuthor, so a post author is
    			// required here.
    			formattedText = !meta.getPostAuthor().equals(meta.getGroupName()) ?
    					createSpannable(R.string.group_post_created, meta.getPostAuthor(), meta.getGroupName()) :
    					createSpannable(R.string.group_post_created_by_group, meta.getPostAuthor());
    			break;
    		case GroupEventCreated:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_event_created, meta.getAccount().getName(), meta.getGroup().getName(), meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;
    		case OrganisationPostCreated:
    			path = meta.getOrganisationLogo().getSmall();
    			formattedText = createSpannable(R.string.organisation_post_created, meta.getOrganisationName());
    			imageId = R.drawable.organisation;
    			break;
    		case PrivateEventInvitation:
    			// Event avatars are used directly as a URL string, unlike the ImageItem small
    			// sizes the other cases read.
    			path = meta.getEvent().getAvatar();
    			formattedText = createSpannable(R.string.private_event_invitation, meta.getAccount().getName(), meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;
    		case PublicEventInvitation:
    			path = meta.getEvent().getAvatar();
    			formattedText = createSpannable(R.string.public_event_invitation, meta.getAccount().getName(), meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;
    		case GroupEventInvitation:
    			path = meta.getEvent().getAvatar();
    			formattedText = createSpannable(R.string.group_event_invitation, meta.getAccount().getName(), meta.getGroup().getName(), meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;    		
    		case OrganisationCreated:
    			path = meta.getOrganisationLogo().getSmall();
    			formattedText = createSpannable(R.string.organisation_created, meta.getOrganisationName());
    			imageId = R.drawable.organisation;
    			break;
    		case GroupMemberRequested:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_requested, meta.getAccount().getName(), meta.getGroup().getName());
    			break;
    		case GroupInvitation:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_invitation, meta.getAccount().getName(), meta.getGroup().getName());
    			break;
    		case GroupMemberRejected:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_rejected, meta.getGroup().getName());
    			break;
    		case GroupMemberDeleted:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_deleted, meta.getAccount().getName(), meta.getGroup().getName());
    			break;
    		case GroupMemberLeaves:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_leaves, meta.getGroupName(), meta.getAccount().getName());
    			break;
    		case GroupMemberCreated:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_created,  meta.getAccount().getName(), meta.getGroup().getName());
    			break;
    		case GroupMemberAccepted:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_accepted, meta.getGroup().getName());
    			break;
    		case GroupMemberLeavesAdminRole:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_leaves_admin_role, meta.getGroup().getName(), meta.getAccount().getName());
    			break;
    		case GroupDeleted:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_deleted, meta.getGroup().getName());
    			break;
    		case GroupMemberDeletedByAdmin:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_deleted_by_admin, meta.getGroup().getName());
    			break;
    		case GroupMemberPromotedAdminRole:
    			path = meta.getGroup().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.group_member_promoted_admin_role, meta.getGroup().getName(), meta.getAccount().getName());
    			break;    		
    		case UrgentAlertCreated:
    			// Urgent alerts fill two views: the alertText banner gets the resource text with
    			// the organisation name, and the main text is the raw alert content with no bold
    			// spans.
    			path = meta.getOrganisation().getLogo().getSmall();
    			final String orgName = meta.getOrganisation().getName();
    			final String textUpperPart = context.getResources().getString(R.string.urgent_alert_created, orgName);
    			final SpannableString upperText = new SpannableString(textUpperPart);
    	    	// The red span covers the first 12 characters, the length of "URGENT ALERT",
    	    	// counted from index 0, while the bold span goes wherever indexOf finds the
    	    	// phrase; the two coincide when the resource text starts with that phrase.
    	    	upperText.setSpan(new ForegroundColorSpan(Color.RED), 0, "URGENT ALERT".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	    	upperText.setSpan(new StyleSpan(Typeface.BOLD), textUpperPart.indexOf("URGENT ALERT"), textUpperPart.indexOf("URGENT ALERT") + "URGENT ALERT".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	    	// Bolds the first occurrence of the organisation name in the banner text.
    	    	upperText.setSpan(new StyleSpan(Typeface.BOLD), textUpperPart.indexOf(orgName), textUpperPart.indexOf(orgName) + orgName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	    	holder.alertText.setText(upperText);
    			formattedText = new SpannableString(meta.getContent());    	    				
    			imageId = R.drawable.alert;
    			break;
    		case EntityModeratedForReporter:
    			moderation = meta.getModerationObject();
    			// For the reporter, all four moderation types choose removed or approved wording
    			// from the status; groups keep the default icon.
    			final boolean isMRemoved = "removed".equals(meta.getStatus());
    			final String mode = moderation.getType();
    			path = getAvatar(item);
    			if ("group".equals(mode)) {
    				formattedText = createSpannable(isMRemoved ? R.string.group_reported_reviewed_removed : R.string.group_reported_reviewed_approved_to_stay, moderation.getGroupName(), meta.getReasonLabel());
    			} else if ("account".equals(mode)) {
    				formattedText = createSpannable(isMRemoved ? R.string.account_reported_reviewed_removed : R.string.account_reported_reviewed_approved_to_stay, meta.getReasonLabel());
    				imageId = R.drawable.new_member;
    			} else if ("event".equals(mode)) {
    				formattedText = createSpannable(isMRemoved ? R.string.event_reported_reviewed_removed : R.string.event_reported_reviewed_approved_to_stay, moderation.getName(), meta.getReasonLabel(), moderation.getTypeLabel());
    				imageId = R.drawable.event;
    			} else {
    				formattedText = createSpannable(isMRemoved ? R.string.item_moderated_for_reporter_removed : R.string.item_moderated_for_reporter_approved, moderation.getTypeLabel(), meta.getReasonLabel(), moderation.getTypeLabel());
    				imageId = R.drawable.post;
    			}
    			break;
    		case EntityModeratedForEscalator:
    			final String escStatus = meta.getStatus(); 
    			final String label = meta.getModerationObject().getTypeLabel();
    			path = getAvatar(item);
    			// Escalator notices reuse the type label for two placeholders and pick the wording
    			// by whether the status is "removed".
    			formattedText = createSpannable("removed".equals(escStatus) ? R.string.item_recently_escalated_reviewed_removed :
    						R.string.item_recently_escalated_reviewed_approved_stay, label, meta.getReasonLabel(), label);	
    			imageId = R.drawable.post;
    			break;
    		case AccountWelcomed:
    			path = meta.getAccount().getAvatar().getSmall();
    			formattedText = createSpannable(R.string.account_welcomed, meta.getAccount().getName());
    			imageId = R.drawable.new_member;
    			break;
    		case LeadCreatedByAdminToNeighbours:
    			path = meta.getAvatar().getSmall();
    			formattedText = createSpannable(R.string.lead_created_by_admin_to_neighbours, meta.getLeadAccountName());
    			imageId = R.drawable.suburb_lead;
    			break;
    		case LeadCreatedByAdminToLead:
    			path = meta.getAvatar().getSmall();
    			// These lead notices have no placeholders, so the text is used as is, with no bold
    			// span.
    			final String text = context.getString(R.string.lead_created_by_admin_to_lead);
    			formattedText = new SpannableString(text);
    			imageId = R.drawable.suburb_lead;
    			break;
    		case LeadInvitationSent:
    			path = meta.getAvatar().getSmall();
    			final String leadInvitation = context.getString(R.string.lead_invitation_sent);
    			formattedText = new SpannableString(leadInvitation);
    			imageId = R.drawable.suburb_lead;
    			break;
    		case PostQuestionNoReply:
    			final NotificationsList.Data.Item.NotificationMeta.Account accPqr = meta.getAccount(); 
    			path = accPqr.getAvatar().getSmall();
    			final String loc = getLocationLabel(accPqr);
    			formattedText = createSpannable(R.string.post_question_no_reply, accPqr.getName(), loc);
    			imageId = R.drawable.post;
    			break;
    		case PostNoReply:
    			final NotificationsList.Data.Item.NotificationMeta.Account accPnr = meta.getAccount(); 
    			path = accPnr.getAvatar().getSmall();
    			final String locOrg = getLocationLabel(accPnr);
    			formattedText = createSpannable(R.string.post_no_reply, accPnr.getName(), locOrg);
    			imageId = R.drawable.post;
    			break;
    		case UpcomingSavedEvent1:
    			path = meta.getEvent().getAvatar();
    			formattedText = createSpannable(R.string.label_event_start_shortly, meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;
    		case UpcomingSavedEvent24:
    			path = meta.getEvent().getAvatar();
    			formattedText = createSpannable(R.string.label_event_start_tomorrow, meta.getEvent().getName());
    			imageId = R.drawable.event;
    			break;
    		// Unknown types leave formattedText null, which blanks the text. They set imageId to
    		// 0, which removes the type icon. Their path stays empty, which hides the avatar.
    		default:
    			imageId = 0;
    			break;
		}
    	   	
    	holder.textNotification.setText(formattedText);
    	int avatarVisibility = View.VISIBLE;
    	// Picasso loads the avatar as a 50 by 50 centre-cropped circle. An empty or null path, as
    	// getAvatar returns when any link is missing, instead hides the avatar with INVISIBLE, so
    	// the row keeps its layout space.
    	if (!ObjectUtil.isNullOrEmpty(path)) {
    		Picasso.with(context).load(path).resize(50, 50).centerCrop().transform(new CircleTransformation()).into(holder.imageAvatar);
    	} else {
    		avatarVisibility = View.INVISIBLE;
    	}    
		// Visibility is set on every call so that a recycled row whose last avatar was hidden
		// shows its new one.
		holder.imageAvatar.setVisibility(avatarVisibility);
		
    	// Setting the resource to 0 removes any icon left by the row's previous use.
    	holder.imageNotificationType.setBackgroundResource(imageId);
    	
		return result;
	}
	
	/**
	 * When the notification's account is in the signed-in account's suburb, the short address is
	 * shown, otherwise the suburb name; equals is called on the signed-in account's suburb id.
	 */
	private String getLocationLabel(NotificationsList.Data.Item.NotificationMeta.Account acc) {
		return accountBasicData.getSuburbId().equals(acc.getSuburbId()) ?
				acc.getFormattedAddressShort() :
					acc.getSuburbName();
	}

	
	/**
	 * Walks from item to sender to avatar and returns the small avatar URL, or null at the first
	 * missing link; a null result then hides the avatar in getNotificationView.
	 */
	private String getAvatar(NotificationsList.Data.Item item) {
		if (item != null) {
			final Sender sender = item.getSender();
			if (sender != null) {
				final ImageItem avatar = sender.getAvatar();
				if (avatar != null) {
					return avatar.getSmall();
				}
			}
		}
		return null;
	}
	
	/**
	 * Decodes HTML entities in the argument, formats the string resource with it, then bolds the
	 * first place the decoded text appears. Decoding first matters because the search runs on the
	 * formatted title. With a format like "You joined %1$s" and "Garden Club", the title is "You
	 * joined Garden Club" and the span covers 11 to 22.
	 */
	private SpannableString createSpannable(int string, String p1) {
		p1 = ObjectUtil.decodeHtml(p1);
		final String title = context.getResources().getString(string, p1);
		final SpannableString s = new SpannableString(title);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p1), title.indexOf(p1) + p1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    
		return s;
	}
	
	/**
	 * Two-argument form that bolds each decoded argument separately; if both arguments are equal,
	 * or one also occurs earlier in the resource text, its span lands on that first match.
	 */
	private SpannableString createSpannable(int string, String p1, String p2) {
		p1 = ObjectUtil.decodeHtml(p1);
		p2 = ObjectUtil.decodeHtml(p2);
		final String title = context.getResources().getString(string, p1, p2);
		final SpannableString s = new SpannableString(title);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p1), title.indexOf(p1) + p1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p2), title.indexOf(p2) + p2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    
		return s;
	}
	
	/**
	 * Three-argument form. When an argument is repeated, as the reporter and escalator cases pass
	 * it, each copy gets a span at the same first match, so later copies stay plain.
	 */
	private SpannableString createSpannable(int string, String p1, String p2, String p3) {
		p1 = ObjectUtil.decodeHtml(p1);
		p2 = ObjectUtil.decodeHtml(p2);
		p3 = ObjectUtil.decodeHtml(p3);
		final String title = context.getResources().getString(string, p1, p2, p3);
		final SpannableString s = new SpannableString(title);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p1), title.indexOf(p1) + p1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p2), title.indexOf(p2) + p2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p3), title.indexOf(p3) + p3.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    
		return s;
	}
	
	/**
	 * Four-argument form, used by the with-group author report; it applies the same decode, format
	 * and first-match bolding, one span per argument.
	 */
	private SpannableString createSpannable(int string, String p1, String p2, String p3, String p4) {
		p1 = ObjectUtil.decodeHtml(p1);
		p2 = ObjectUtil.decodeHtml(p2);
		p3 = ObjectUtil.decodeHtml(p3);
		p4 = ObjectUtil.decodeHtml(p4);
		final String title = context.getResources().getString(string, p1, p2, p3, p4);
		final SpannableString s = new SpannableString(title);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p1), title.indexOf(p1) + p1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p2), title.indexOf(p2) + p2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p3), title.indexOf(p3) + p3.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), title.indexOf(p4), title.indexOf(p4) + p4.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    
		return s;
	}
}
