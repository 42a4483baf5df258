/*
 * Turns a list of PostData items into feed rows for a ListView and handles the taps on those rows:
 * thanking, saving events, opening profiles, groups, businesses and post details, and showing post
 * menus. When a FeedCarouselAdapter is present, getCount, getItemViewType and getView mix its rows
 * in among the posts and use its offset to map each adapter position back to an index in mData.
 * Each feed row keeps its mData index as text in a hidden textIdPosition view. Click listeners
 * climb the view tree to that view and parse the index, so the stored text, the layout nesting and
 * the order of mData must agree. A sticky note or urgent alert at the top shifts carousel
 * positions by one (hasFeedNote), and API callbacks touch views only while isActive reports a live
 * host.
 */
package au.com.belverex.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AdvertisementData;
import au.com.belverex.api.data.Advertiser;
import au.com.belverex.api.data.Attachments;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.CategoriesData;
import au.com.belverex.api.data.CategoryData;
import au.com.belverex.api.data.CountersData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.EventAttendeesData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.NaboTeamData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PostEventData;
import au.com.belverex.api.data.PostGeoLocationData;
import au.com.belverex.api.data.ReplyData;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.data.ReportItemData;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.EventHandler;
import au.com.belverex.api.handlers.PostMuteHandler;
import au.com.belverex.api.handlers.PostReplyHandler;
import au.com.belverex.api.handlers.PostThankHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.api.webview.WebViewApi.WebViewType;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.DateState;
import au.com.belverex.type.ItemOriginScope;
import au.com.belverex.type.ItemType;
import au.com.belverex.type.ItemViewType;
import au.com.belverex.type.TagItem;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.type.UserAccount;
import au.com.belverex.ui.AuthorMenuBottomSheet;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.BusinessDetailsActivity;
import au.com.belverex.ui.EventDetailsActivity;
import au.com.belverex.ui.FeedFragment;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.OrganisationCreatedActivity;
import au.com.belverex.ui.PostMenuBottomSheet;
import au.com.belverex.ui.PostThankersActivity;
import au.com.belverex.ui.TermsConditionsActivity;
import au.com.belverex.ui.post.ListAttachmentsActivity;
import au.com.belverex.ui.utils.CirclePageIndicator;
import au.com.belverex.ui.utils.WelcomeNewNeighboursData;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.AnalyticUtil;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.CustomDate;
import au.com.belverex.utils.CustomLinkMovementMethod;
import au.com.belverex.utils.CustomLinkMovementMethod.OnLinkClickedListener;
import au.com.belverex.utils.DateUtil;
import au.com.belverex.utils.FeedPropertyViewUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.TextUtils;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Populate feed posts, get user information, and connected with home feed post activity to
 * refresh data.
 */
public class FeedListAdapter extends ArrayAdapter<PostData> {
    /**
     * Height-to-width factors for gallery images. Business offers use 0.75 and every other type
     * uses 0.5625, so an image area 1080 pixels wide gets a height of 810 or 607 pixels after the
     * int cast.
     */
    private static final double IMAGE_RATIO_4x3 = 0.75;
    private static final double IMAGE_RATIO_16x9 = 0.5625;

    /**
     * Feed category given by the fragment constructor. It is used only as the Preferences key
     * under which the id of a closed sticky note is stored, and stays null when the activity
     * constructor is used.
     */
    private String category = null;
    /**
     * Localised separator words, read once in the constructor. setTextViewLabel compares its
     * separator with textFrom so that a lone "from" with nothing after it is dropped.
     */
    private final String textFrom;
    private final String textIn;
    /**
     * Category tree read from Preferences at construction; it may be null. The post-info line then
     * falls back to the first raw category id of the post.
     */
    private final CategoriesData categoriesData;

    /**
     * Cached context.
     */
    private Context context;
    /**
     * Host activity, used to start activities, read window metrics and show error messages. The
     * context field holds the application context instead.
     */
    private Activity activity;
    /**
     * Backing list for the feed rows. getCount, getItem and every click listener read this field
     * directly, so setmData can swap the list without involving the superclass.
     */
    private ArrayList<PostData> mData = new ArrayList<>();
    /**
     * Holder of the row getView is binding right now. setupEventFields, populateAccountValues and
     * setWelcomeLayout read this field instead of taking a parameter, so they only give correct
     * results while getView is binding that same row.
     */
    private ViewHolder holder;
    private final LayoutInflater mInflater;
    /**
     * Set when a thank or unthank request starts and cleared in both its success and failure
     * callbacks. While it is set, thank taps on any row are ignored, so only one thank request
     * runs at a time.
     */
    private boolean thanking = false;
    /**
     * Optional host callbacks, null-checked before each use. When onExternalLinkListener is null,
     * group and native links open an activity instead of being handed to the fragment container.
     */
    private OnPostActionListener onPostActionListener;
    private PostDetailListener postDetailListener;
    private OnExternalLinkListener onExternalLinkListener;

    /**
     * View handed unchanged to the author menu bottom sheet. It is set through setReplyView and is
     * otherwise null.
     */
    private View replyView;
    /**
     * Details of the signed-in account, copied from Preferences at construction. They keep their
     * defaults (null ids, meVerified false) when no account is stored, and showItemOption then
     * does nothing.
     */
    private String userAccountId;
    private String mySuburbId;
    private boolean meVerified;
    /**
     * Feed kind chosen by the host. Values 0 and 1 create the carousel, 4 gives the first row
     * special handling, 5 adds the state to reply authors' suburbs, and 8 forces feed mode even
     * when detail mode is requested.
     */
    private int forumViewType;
    /**
     * True when the rows show one post with its replies. Messages are then not cut with a
     * read-more link, titles are not limited to one line, selectors and dividers are hidden, and
     * startPostDetailActivity does nothing.
     */
    private boolean isDetail;
    /**
     * True when the first post is a sticky note or urgent alert. That row is never offered to the
     * carousel, and carousel positions are counted from the row after it.
     */
    private boolean hasFeedNote;
    /**
     * Told through raiseException when a business-scoped post arrives without business data.
     */
    private ISimpleTask exceptionCallback;
    /**
     * Supplies extra rows mixed into the feed. It is created only by the fragment constructor, for
     * forum view types 0 and 1. When it is null, adapter positions map one to one onto mData
     * indexes.
     */
    private FeedCarouselAdapter feedCarouselAdapter;
    /**
     * Signed-in account from Preferences. Its timezone, name, type and id are used for dates,
     * thank notes and the "you replied" label.
     */
    private final AccountBasicsData accountBasicData;
    /**
     * Possible hosts. isActive returns true if any host that is set reports active, and every API
     * callback checks it before touching views.
     */
    private GABaseFragmentActivity gaBaseFragmentActivity;
    private GABaseFragment gaBaseFragment;
    private GABaseActivity gaBaseActivity;
    /**
     * Decides, on every bind, whether the previous-replies bar is shown in layouts that have one.
     */
    private boolean showMoreRepliesOption;
    /**
     * Set by edits, thanks, event changes and menu flag checks, and never cleared here. Hosts read
     * hasContentChanged to decide whether the feed needs reloading.
     */
    private boolean contentChanged;
    /**
     * Passed unchanged to the author menu bottom sheet along with goBackData.
     */
    private boolean goBack;
    private boolean goBackData;

    /**
     * Used to show the author and post menu bottom sheets.
     */
    private FragmentManager fragmentManager;

    /**
     * Setup shared by both public constructors. It caches the inflater, the categories, the
     * localised words and the signed-in account, then works out hasFeedNote from the first post.
     * isDetail is forced to false for forum view type 8, so those feeds always cut messages short
     * and allow opening details.
     */
    private FeedListAdapter(
            final Activity activity,
            final FragmentManager fragmentManager,
            final ArrayList<PostData> data,
            final int forumViewType,
            final boolean isDetail) {
        // The list given to ArrayAdapter is the same list stored in mData. getCount and getItem
        // are overridden, so the counts come from mData and the carousel rather than from the
        // superclass.
        super(
                activity.getApplicationContext(),
                R.layout.feed_list_item,
                data);

        context = activity.getApplicationContext();

        this.activity = activity;

        this.fragmentManager = fragmentManager;

        // Placeholder holder so the field is not null before the first getView call. getView
        // replaces it for every row it binds.
        holder = new ViewHolder();
        mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mData = data;

        categoriesData = Preferences.getCategories(context.getApplicationContext());

        context = activity.getApplicationContext();

        // Read once, so the separators do not follow a locale change while this adapter exists.
        textFrom = context.getResources().getString(R.string.from);
        textIn = context.getResources().getString(R.string.in);

        // With no stored account, the three cached fields keep their defaults. Account-dependent
        // checks such as "is this my post" then never match.
        accountBasicData = Preferences.getUserAccount(context);
        if (accountBasicData != null) {
            userAccountId = accountBasicData.getId();
            mySuburbId = accountBasicData.getSuburbId();
            meVerified = accountBasicData.isVerified();
        }
        this.forumViewType = forumViewType;
        // With forum view type 8, a request for detail mode still yields feed mode.
        this.isDetail = isDetail && forumViewType != 8;

        // Must run after mData is assigned, because it looks at the first element.
        setHasFeedNote();
    }

    /**
     * Used by feed fragments. The chained constructor has already filled userAccountId, mySuburbId
     * and meVerified, which the carousel needs. The carousel is built only for forum view types 0
     * and 1, and pullToRefreshLayout is passed only to it.
     */
    public FeedListAdapter(
            final Activity activity,
            final GABaseFragment gaBaseFragment,
            final FragmentManager fragmentManager,
            final ArrayList<PostData> data,
            final int forumViewType,
            final String category,
            SwipeRefreshLayout pullToRefreshLayout) {
        this(activity, fragmentManager, data, forumViewType, false);
        this.gaBaseFragment = gaBaseFragment;
        this.category = category;

        if (forumViewType == 0
                || forumViewType == 1) {
            feedCarouselAdapter = new FeedCarouselAdapter(activity,
                                                          gaBaseFragment,
                                                          this,
                                                          pullToRefreshLayout,
                                                          userAccountId,
                                                          mySuburbId,
                                                          meVerified);
        }
    }

    /**
     * Used by activities. It takes the fragment manager from the activity and keeps the activity
     * as the host whose isActive gates callbacks. No carousel is created, so every position is a
     * plain mData index.
     */
    public FeedListAdapter(
            final GABaseFragmentActivity gaBaseFragmentActivity,
            final ArrayList<PostData> data,
            final int forumViewType,
            final boolean isDetail) {
        this(
                gaBaseFragmentActivity,
                gaBaseFragmentActivity.getSupportFragmentManager(),
                data,
                forumViewType,
                isDetail);

        this.gaBaseFragmentActivity = gaBaseFragmentActivity;
    }

    /**
     * Picks the view type for an adapter position. A leading note, or any position when there is
     * no carousel, uses the post's own type. Otherwise the carousel is asked first, with the
     * position lowered by one when a note leads. A result of -1 means a feed row, and the
     * carousel's offset is subtracted to reach the mData index. Example: with a note, position 5
     * becomes carousel position 4; if that returns -1 with offset 1, the type comes from mData
     * index 4.
     */
    @Override
    public int getItemViewType(int position) {
        int adsViewType;

        if (feedCarouselAdapter == null
                || (position == 0 && hasFeedNote)) {
            // No carousel items so return standard viewType
            adsViewType = getFeedViewType(position);
        } else {
            int carouselPosition = hasFeedNote ? (position - 1) : position;
            adsViewType = feedCarouselAdapter.getItemViewType(carouselPosition);

            if (adsViewType == -1) {
                position -= feedCarouselAdapter.getOffset(carouselPosition);
                adsViewType = getFeedViewType(position);
            }
        }

        return adsViewType;
    }

    /**
     * One view type per ItemViewType constant. getFeedViewType returns ordinals of that enum, so
     * they always fall inside this count.
     */
    @Override
    public int getViewTypeCount() {
        return ItemViewType.values().length;
    }

    /**
     * Returns -1 when getItem finds no post at the index; ListView treats -1 as a type it does not
     * recycle. Otherwise it returns the ordinal of the ItemViewType matching the post's item type.
     */
    private int getFeedViewType(int position) {
        int viewType = -1;

        PostData postData = getItem(position);

        if (postData != null) {
            viewType = ItemViewType.getFeedViewType(postData.getItemType()).ordinal();
        }

        return viewType;
    }

    /**
     * Swaps in a new backing list and redraws. notifyDataSetChanged then recomputes hasFeedNote
     * for the new first post. The list is stored as given, so later changes the caller makes to it
     * appear on the next redraw.
     */
    public void setmData(ArrayList<PostData> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    /**
     * The position is an mData index, not an adapter position, and the two differ once carousel
     * rows come before it. The redraw recomputes hasFeedNote, so removing a leading note clears
     * the shift.
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Adds a page of posts to the end of the list. When the current list is null, the given list
     * itself becomes mData rather than being copied.
     */
    public void appendData(ArrayList<PostData> data) {
        if (mData == null) {
            setmData(data);
        } else {
            this.mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Feed size plus carousel rows. The carousel is asked for the rows that fit up to the last
     * feed position, counted without a leading note. Example: with 10 posts and a note it is asked
     * for position 9; without a note, for 10.
     */
    @Override
    public int getCount() {
        int count = getFeedCount();

        if (feedCarouselAdapter != null) {
            int carouselPosition = (hasFeedNote && count > 0) ? (count - 1) : count;
            count += feedCarouselAdapter.getCount(carouselPosition);
        }

        return count;
    }

    /**
     * Zero when mData is null. Only the carousel can then add rows.
     */
    private int getFeedCount() {
        return mData != null ? mData.size() : 0;
    }

    /**
     * Compares against the full count, carousel rows included. resetView passes the adapter
     * position, so only the very last row of the whole list loses its divider.
     */
    private boolean isLastItem(int position) {
        return ((getCount() - 1) == position);
    }

    /**
     * Position without the carousel items placed before it.
     *
     * @param position of adapter
     * @return offset position of carousel items.
     */
    public int getOffsetPosition(int position) {
        return feedCarouselAdapter != null ? (position - feedCarouselAdapter.getOffset(position))
                : position;
    }

    /**
     * Reads mData by index and returns null when the index is at or past either the adapter count
     * or the end of mData. Callers that pass carousel-inclusive positions past the feed therefore
     * get null rather than an exception.
     */
    @Override
    public PostData getItem(int position) {
        PostData data = null;

        if (position < getCount()) {
            if (position < mData.size()) {
                data = mData.get(position);
            }
        }

        return data;
    }

    /**
     * Retrieve list of recently registered new neighbours.
     *
     * @param position of adapter.
     * @return list of new neighbours.
     */
    private AccountBasicsData[] getAccounts(int position) {
        AccountBasicsData[] accounts = null;
        // Each link in the post, welcome extras and accounts chain may be missing. The first null
        // ends the walk with a null result, which setWelcomeLayout treats as zero accounts.
        PostData data = getItem(position);
        if (data != null) {
            PostData.WelcomeExtrasData welcomeExtras = data.getWelcomeExtras();

            if (welcomeExtras != null) {
                accounts = welcomeExtras.getWelcomeAccounts();
            }
        }

        return accounts;
    }

    /**
     * Retrieve geo location data if provided.
     *
     * @param position item position.
     * @return geoLocation object, can be null.
     */
    private PostGeoLocationData getPostGeoLocationData(int position) {
        PostGeoLocationData geoLocationData = null;
        // Null when the index has no post or the post has no geo location.
        // getGeoLocationProperties and getPostGeoLocationAddress build on this the same way, so
        // the address is null if any step is missing.
        PostData data = getItem(position);

        if (data != null) {
            geoLocationData = data.getGeoLocation();
        }

        return geoLocationData;
    }

    /**
     * Retrieve properties of GeoLocation data.
     *
     * @param position of item.
     * @return properties if specified.
     */
    private PostGeoLocationData.GeoLocationProperties getGeoLocationProperties(int position) {
        PostGeoLocationData.GeoLocationProperties geoLocationProperties = null;
        PostGeoLocationData data = getPostGeoLocationData(position);

        if (data != null) {
            geoLocationProperties = data.getProperties();
        }

        return geoLocationProperties;
    }

    /**
     * Extract address from location data.
     *
     * @param position of item to display.
     * @return address.
     */
    private String getPostGeoLocationAddress(int position) {
        String address = null;
        PostGeoLocationData.GeoLocationProperties geoLocationProperties =
                getGeoLocationProperties(position);

        if (geoLocationProperties != null) {
            // A null or empty address hides the location row in getView.
            address = geoLocationProperties.getAddress();
        }

        return address;
    }

    /**
     * Retrieve the timestamp data from item.
     *
     * @param position of item in list view.
     * @return timestamp data.
     */
    private CustomDate getTimestampCustomDate(final int position) {
        // Returns null when the post, the signed-in account, the context, the timestamp or its
        // date is missing. Otherwise the date is wrapped in a CustomDate with the account's
        // timezone, and both formatting helpers below use that.
        CustomDate customDate = null;
        PostData data = getItem(position);
        if (data != null && accountBasicData != null && context != null) {
            TimestampData timestampData = data.getTimestamp();

            if (timestampData != null) {
                Date date = timestampData.getDate();
                if (date != null) {
                    customDate = new CustomDate(date,
                                                accountBasicData.getTimezone(),
                                                context);
                }
            }
        }

        return customDate;
    }

    /**
     * Display formatted date.
     *
     * @param position item
     * @return formatted date as string
     */
    private String getTimestampFormatedIntervalUntilNow(final int position) {
        String timeStampInfo = null;
        CustomDate timestampCustomDate = getTimestampCustomDate(position);

        if (timestampCustomDate != null) {
            timeStampInfo = timestampCustomDate.getFormatedIntervalUntilNow();
        }

        return timeStampInfo;
    }

    /**
     * Display formatted date.
     *
     * @param position item
     * @return formatted date as string
     */
    private String getTimestampFormattedTimeBeforeNow(int position) {
        String timeStampInfo = null;
        CustomDate timestampCustomDate = getTimestampCustomDate(position);

        if (timestampCustomDate != null) {
            timeStampInfo = timestampCustomDate.formattedTimeBeforeNow();
        }

        return timeStampInfo;
    }

    /**
     * In the case of a sticky note, we need to adjust the carousel index position.
     */
    private void setHasFeedNote() {
        hasFeedNote = false;

        // Only the first element counts. A note further down the list does not shift carousel
        // positions.
        if (mData != null && !mData.isEmpty()) {
            PostData postData = mData.get(0);

            if (postData != null) {
                ItemType itemType = postData.getItemType();
                hasFeedNote = (itemType == ItemType.StickyNote || itemType == ItemType.UrgentAlert);
            }
        }
    }

    /**
     * The edit methods here all end in this call. hasFeedNote therefore follows the first post
     * after removals, swaps, appends and refreshes.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        setHasFeedNote();
    }

    /**
     * Builds one row. A position the carousel claims returns its view straight away. Any other
     * position, minus the carousel offset, gives feedPosition, the mData index. Recycled views are
     * reused only when tagged with a ViewHolder; otherwise a layout is inflated for the item type
     * and its fixed listeners are attached. Every bind then resets shared views and fills the
     * badges, text, attachments, thanks, replies, type labels, images, property sales and latest
     * reply. Notes, alerts and posts with no account return earlier, with only part of the row
     * filled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int offsetPosition = 0;

        // A leading note is never offered to the carousel. Other positions are lowered by one when
        // a note leads, the same way getItemViewType and getCount count them.
        if (feedCarouselAdapter != null
                && (position != 0 || !hasFeedNote)) {
            int carouselPosition = (hasFeedNote ? (position - 1) : position);
            // The offset is read even when the carousel returns no view, so the feed row drawn
            // here still resolves to the right mData index.
            offsetPosition = feedCarouselAdapter.getOffset(carouselPosition);
            view = feedCarouselAdapter.getView(mInflater,
                                               parent,
                                               convertView,
                                               carouselPosition);
        }

        if (view == null) {
            // Example: adapter position 6 with a carousel offset of 2 gives feedPosition 4, the
            // mData index used by every bind step and stored in the row.
            final int feedPosition = position - offsetPosition;

            view = convertView;

            boolean isGroupCreated = false;

            // A recycled view without a ViewHolder tag, such as the plain views returned below,
            // cannot be rebound. It is dropped so that a fresh row is inflated.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag == null || !(tag instanceof ViewHolder)) {
                    view = null;
                }
            }

            int feedForumType = Preferences.getUserActiveFeedType(getContext());

            // For forum view type 4, the first feed row is replaced by a fixed header layout when
            // the signed-in account is a lead and its active feed type in Preferences is also 4.
            // That header has no holder, and the post at index 0 is not drawn.
            if (feedPosition == 0
                    && forumViewType == 4) {
                if (accountBasicData.isLead() && feedForumType == 4) {
                    return mInflater.inflate(R.layout.forum_feed_top_leads_forum, parent, false);
                }
            }

            // Indexes past the end of mData that the carousel did not claim get an empty view, so
            // the list still has a row for every position it counted.
            if (feedPosition >= getFeedCount()) {
                return new View(context);
            }

            // Cleared so that the previous row's holder is never bound by mistake. It is set again
            // below from the new or recycled view.
            holder = null;

            PostData postData = getItem(feedPosition);
            ItemType itemType = postData.getItemType();

            if (itemType == ItemType.GroupCreated) {
                isGroupCreated = true;
            }


            // A group-created post shows its group's description as its message. This overwrites
            // the message stored in mData, so later binds see the description.
            if (isGroupCreated) {
                postData.setMessage(postData.getExtras().getGroupData().getDescription());
            }


            // No reusable view, so the layout is chosen from the item type. ListView keeps
            // recycled rows apart by getItemViewType, so a recycled row already has the layout for
            // its type.
            if (view == null) {
                holder = new ViewHolder();

                switch (itemType) {
                    case StickyNote:
                        convertView =
                                mInflater.inflate(R.layout.sticky_post_item, parent, false);
                        holder.textViewTime =
                                (TextView) convertView.findViewById(R.id.textTime);
                        holder.textViewText =
                                (TextView) convertView.findViewById(R.id.textText);
                        holder.textViewPosition =
                                (TextView) convertView.findViewById(R.id.textIdPosition);
                        holder.imageClose =
                                (ImageView) convertView.findViewById(R.id.buttonClose);
                        // Closing reads the row's index from textIdPosition two parents up, stores
                        // the post id in Preferences as hidden under the feed category, and
                        // removes the post from mData. Later indexes shift down by one; the redraw
                        // rebinds every visible row and rewrites its stored index.
                        holder.imageClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Integer position = Integer.valueOf(
                                        ((TextView) ((RelativeLayout) v.getParent().getParent())
                                                .findViewById(R.id.textIdPosition)).getText()
                                                .toString());

                                String hiddenPostId = mData.get(position).getId();
                                Preferences.setHiddenPostId(getContext(), category, hiddenPostId);

                                mData.remove(position.intValue());

                                notifyDataSetChanged();
                            }
                        });

                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                        // Links in the note text are sent through CustomLinkMovementMethod when
                        // the row is built. The bind step below sets a plain LinkMovementMethod.
                        setMovementMethod(holder.textViewText);
                        break;
                    // Urgent alerts only bind their time, text, name and organisation, so just
                    // those views are looked up.
                    case UrgentAlert:
                        convertView = mInflater.inflate(R.layout.urgent_alert_post_item, parent, false);
                        holder.textViewTime =
                                (TextView) convertView.findViewById(R.id.textTime);
                        holder.textViewText =
                                (TextView) convertView.findViewById(R.id.textText);

                        holder.textViewPersonName =
                                (TextView) convertView.findViewById(R.id.textPersonName);
                        holder.textViewPersonOrganization =
                                (TextView) convertView.findViewById(R.id.textPersonOrganization);
                        break;
                    default:
                        // Every other type shares the feed layout, or the reply layout for
                        // replies. Some of the views looked up below may be missing from one of
                        // these layouts, which is why later steps null-check them.
                        if (itemType == ItemType.Reply) {
                            convertView = mInflater.inflate(R.layout.reply_list_item, parent, false);
                        } else {
                            convertView = mInflater.inflate(R.layout.feed_list_item, parent, false);
                        }

                        holder.offerLinearLayout =
                                convertView.findViewById(R.id.linearLayout_offer);
                        holder.postTypeLayout =
                                (LinearLayout) convertView.findViewById(R.id.postTypeLayout);
                        holder.postSubTypeLayout =
                                (LinearLayout) convertView.findViewById(R.id.postSubTypeLayout);
                        holder.topLayout =
                                convertView.findViewById(R.id.topLayout);
                        holder.postTypeImageView =
                                (ImageView) convertView.findViewById(R.id.postTypeImageView);
                        holder.postSubTypeImageView =
                                (ImageView) convertView.findViewById(R.id.postSubTypeImageView);
                        holder.postTypeText =
                                (TextView) convertView.findViewById(R.id.postTypeText);
                        holder.postSubTypeText =
                                (TextView) convertView.findViewById(R.id.postSubTypeText);
                        holder.textViewTime =
                                (TextView) convertView.findViewById(R.id.textTime);
                        holder.textViewTitle =
                                (TextView) convertView.findViewById(R.id.textTitle);
                        holder.textLocation =
                                (TextView) convertView.findViewById(R.id.textLocation);
                        holder.locationLayout =
                                (LinearLayout) convertView.findViewById(R.id.locationLayout);
                        holder.textViewText =
                                (TextView) convertView.findViewById(R.id.textText);
                        // Hidden view that holds the row's mData index as text. Click listeners
                        // find it from the tapped view and parse it at click time, so they always
                        // act on the post currently bound to the row.
                        holder.textViewPosition =
                                (TextView) convertView.findViewById(R.id.textIdPosition);
                        holder.textViewTextFull =
                                (TextView) convertView.findViewById(R.id.textTextFull);
                        holder.textViewPostInfo =
                                (TextView) convertView.findViewById(R.id.textPostInfo);
                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                        holder.textViewPersonName =
                                (TextView) convertView.findViewById(R.id.textPersonName);
                        holder.latestReplyTextView =
                                (TextView) convertView.findViewById(R.id.textView_latest_reply);
                        holder.latestReplyLineView =
                                (View) convertView.findViewById(R.id.view_line_latest_reply);
                        // Holds the post id as text. The thank handlers and the "others" thankers
                        // link read the id from here.
                        holder.textViewId =
                                (TextView) convertView.findViewById(R.id.textId);

                        holder.textViewReplies =
                                (TextView) convertView.findViewById(R.id.textReplies);
                        holder.viewPreviousReplies =
                                (TextView) convertView.findViewById(R.id.viewPreviousReplies);
                        holder.previousRepliesLayout =
                                (LinearLayout) convertView.findViewById(R.id.previousRepliesLayout);

                        // The reply layout may lack this button. Tapping it only forwards to
                        // onPostActionListener, which the host sets.
                        if (holder.viewPreviousReplies != null) {
                            holder.viewPreviousReplies.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (onPostActionListener != null) {
                                        onPostActionListener.onViewPreviousRepliesClicked();
                                    }
                                }
                            });
                        }

                        holder.thankNoteTextView =
                                (TextView) convertView.findViewById(R.id.textView_thank_note);
                        // LinkTouchMovementMethod is what lets the TouchableSpans set by
                        // showThankingInfo receive taps.
                        holder.thankNoteTextView.setMovementMethod(new LinkTouchMovementMethod());
                        holder.textViewThank =
                                (TextView) convertView.findViewById(R.id.buttonThank);

                        holder.textViewThankNumber =
                                (TextView) convertView.findViewById(R.id.textThankedNum);
                        holder.line = convertView.findViewById(R.id.view_line);
                        holder.line2 = convertView.findViewById(R.id.line2);
                        holder.viewGroupLinearLayout =
                                convertView.findViewById(R.id.linearLayout_view_group);
                        holder.textViewViewGroup =
                                (TextView) convertView.findViewById(R.id.buttonViewGroup);
                        // Climbs three parents to the row root, reads its index and opens that
                        // post's group. It uses the fragment container when onExternalLinkListener
                        // is set, and a web view activity otherwise.
                        holder.textViewViewGroup.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Integer position = Integer.valueOf(
                                                ((TextView) ((LinearLayout) v.getParent()
                                                        .getParent().getParent())
                                                        .findViewById(R.id.textIdPosition))
                                                        .getText()
                                                        .toString());

                                        String groupId = mData.get(position).getGroupId();

                                        if (onExternalLinkListener == null) {
                                            intentWebViewGroup(groupId);
                                        } else {
                                            onExternalLinkListener.onClicked(
                                                    R.id.frameLayout_container,
                                                    WebViewType.VIEW_GROUP,
                                                    groupId);
                                        }
                                    }
                                });

                        holder.dummySpinner = convertView.findViewById(R.id.dummySpinner);
                        holder.welcomeLayout =
                                (RelativeLayout) convertView.findViewById(R.id.welcomeLayout);
                        holder.viewpager = (ViewPager) convertView.findViewById(R.id.viewpager);
                        holder.circleIndicator =
                                (CirclePageIndicator) convertView.findViewById(R.id.indicator);
                        holder.layoutActions =
                                (RelativeLayout) convertView.findViewById(R.id.layoutActions);

                        // The overflow control opens the author or reader menu for the post at the
                        // row's stored index. The position is passed on for the author menu.
                        holder.dummySpinner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Integer position = Integer.valueOf(
                                        ((TextView) ((LinearLayout) v.getParent().getParent()
                                                .getParent())
                                                .findViewById(R.id.textIdPosition)).getText()
                                                .toString());

                                PostData postData = mData.get(position.intValue());
                                showItemOption(postData, v, position);
                            }
                        });

                        holder.textViewNoReplies =
                                (TextView) convertView.findViewById(R.id.textNoReply);

                        holder.imageGalleryRecyclerView =
                                (RecyclerView) convertView.findViewById(R.id.recyclerView_image_gallery);
                        // Horizontal gallery whose size does not depend on its content. Its
                        // adapter is made on the first bind that has images and is kept as the
                        // RecyclerView's tag for reuse.
                        holder.imageGalleryRecyclerView.setHasFixedSize(true);
                        holder.imageGalleryRecyclerView.setLayoutManager(
                                new LinearLayoutManager(context,
                                                        LinearLayoutManager.HORIZONTAL,
                                                        false));

                        holder.textViewtEvenLocation = (TextView) convertView.findViewById(R.id.textEventLocation);
                        holder.textEventJoin = (TextView) convertView.findViewById(R.id.textViewJoin);
                        holder.textEventGoing = (TextView) convertView.findViewById(R.id.buttonGoing);
                        holder.textEventNotGoing = (TextView) convertView.findViewById(R.id.buttonNotGoing);
                        holder.imageEventTickGoing = (ImageView) convertView.findViewById(R.id.imageViewGoingTick);
                        holder.textEventTitle = (TextView) convertView.findViewById(R.id.textEventTitle);
                        holder.textEventDate = (TextView) convertView.findViewById(R.id.textEventDate);
                        holder.imageEventCover = (ImageView) convertView.findViewById(R.id.imageEventCover);
                        holder.eventLayout = (RelativeLayout) convertView.findViewById(R.id.event_layout);

                        // These listeners are attached whenever the row is built with an event
                        // block. They take their post from the stored index at click time,
                        // so they follow the row when it is rebound.
                        if (holder.eventLayout != null) {
                                // Tapping the tick when the user is not yet going shows the going
                                // spinner and sends a going request. When the user is already
                                // going, the tap does nothing.
                                holder.imageEventTickGoing.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final LinearLayout topView
                                                = (LinearLayout) v.getParent().getParent()
                                                .getParent();
                                        final int position = Integer.valueOf(
                                                ((TextView) topView.findViewById(
                                                        R.id.textIdPosition))
                                                        .getText().toString())
                                                .intValue();

                                        PostEventData eventData = mData.get(position).getExtras().getEventData();


                                        if (!eventData.isGoing(userAccountId)) {
                                            showGoingProgress(topView);
                                            saveEvent(topView, position);
                                        }
                                    }
                                });

                                // Same as the tick: it only acts when the user is not going.
                                // saveEvent updates the event block when the request succeeds.
                                holder.textEventGoing.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final LinearLayout topView
                                                = (LinearLayout) v.getParent().getParent()
                                                .getParent();
                                        final int position = Integer.valueOf(
                                                ((TextView) topView.findViewById(
                                                        R.id.textIdPosition))
                                                        .getText().toString())
                                                .intValue();

                                        PostEventData eventData = mData.get(position).getExtras().getEventData();


                                        if (!eventData.isGoing(userAccountId)) {
                                            showGoingProgress(topView);
                                            saveEvent(topView, position);
                                        }
                                    }
                                });

                                // The opposite action: it only acts when the user is going, and
                                // sends a cancel-attendance request through unsaveEvent.
                                holder.textEventNotGoing.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final LinearLayout topView
                                                = (LinearLayout) v.getParent().getParent()
                                                .getParent();
                                        final int position = Integer.valueOf(
                                                ((TextView) topView.findViewById(
                                                        R.id.textIdPosition))
                                                        .getText().toString())
                                                .intValue();

                                        PostEventData eventData = mData.get(position).getExtras().getEventData();


                                        if (eventData.isGoing(userAccountId)) {
                                            showGoingProgress(topView);
                                            unsaveEvent(topView, position);
                                        }
                                    }
                                });


                        }

                        holder.propertyHeaderLinearLayout =
                                convertView.findViewById(R.id.linearLayout_property_header);
                        holder.propertySaleLinearLayout =
                                (LinearLayout) convertView.findViewById(R.id.linearLayout_property_sale);
                        holder.poweredByImageView =
                                (ImageView) convertView.findViewById(R.id.imageView_powered_by);
                        holder.viewAllSalesTextView =
                                (TextView) convertView.findViewById(R.id.textView_view_all_sales);
                        holder.rightArrowImageView =
                                (ImageView) convertView.findViewById(R.id.imageView_right_arrow);
                        holder.offerDateLinearLayout =
                                convertView.findViewById(R.id.linearLayout_offer_date);
                        holder.offerDateTextView =
                                (TextView) convertView.findViewById(R.id.textView_offer_date);
                        holder.viewTermsConditionsTextView =
                                (TextView) convertView.findViewById(R.id.textView_view_terms_conditions);
                        // Exists only in layouts with an offer block. The listener reads the index
                        // at tap time, so it is attached once, when the row is built.
                        if (holder.viewTermsConditionsTextView != null) {
                            holder.viewTermsConditionsTextView.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            intentTermsConditionsActivity(v);
                                        }
                                    });
                        }

                        holder.linkTextView =
                                (TextView) convertView.findViewById(R.id.textView_link);

                        break;
                }

                // These lookups follow the switch, so they run for all three layouts. Each may
                // return null where a layout lacks the view.
                holder.verifiedFlag = (ImageView) convertView.findViewById(R.id.verifiedFlag);
                holder.layoutAttachments =
                        (LinearLayout) convertView.findViewById(R.id.layoutAttachments);
                holder.attachmentsText = (TextView) convertView.findViewById(R.id.attachmentsText);

                holder.dividerView = convertView.findViewById(R.id.view_divider);
                holder.selectorView = convertView.findViewById(R.id.view_selector);

                // The tag marks the view as a feed row for the recycling check at the top of this
                // method.
                convertView.setTag(holder);
            } else {
                // A recycled row is returned to a neutral state before binding. Ellipsizing is
                // cleared, the optional blocks and the badge are hidden, the thank count is made
                // invisible, and both progress bars are hidden. This keeps a row reused from
                // another post from showing that post's spinners or sections.
                holder = (ViewHolder) convertView.getTag();
                View progressThankView = convertView.findViewById(R.id.progressBarThank);
                View progressView = convertView.findViewById(R.id.progressBar);

                resetViewConfig(holder);
                resetVisibility(holder, View.GONE);

                setVisibility(progressThankView, View.INVISIBLE);
                setVisibility(progressView, View.GONE);
            }

            // Only layouts with this bar have it. It follows showMoreRepliesOption on every bind,
            // and its text is set again each time.
            if (holder.previousRepliesLayout != null) {
                holder.previousRepliesLayout.setVisibility(
                        showMoreRepliesOption ? View.VISIBLE : View.GONE);

                holder.viewPreviousReplies.setText(
                        context.getResources().getString(R.string.view_previous_replies));
            }

            //listener for event click
            View eventLayout = convertView.findViewById(R.id.event_layout);
            // Attached on every bind because it captures this bind's post and feedPosition. It
            // records feedPosition in FeedFragment.selectedFeedPosition, then opens the event
            // details by the event's slug.
            if (eventLayout != null) {
                eventLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedFragment.selectedFeedPosition = feedPosition;
                        PostEventData eventData = postData.getExtras().getEventData();

                        Intent intent = new Intent(activity, EventDetailsActivity.class);
                        intent.putExtra("param_event_slug_key", eventData.getSlug());
                        activity.startActivity(intent);
                    }
                });
            }

            // Runs for new and recycled rows alike, after the layout is known and before any field
            // is filled. Every bind therefore starts from the same visibilities and empty texts.
            resetView(holder, position);

//          fetch data from post data item
            AccountBasicsData account = postData.getAccount();

            PostData.PostExtrasData postExtras = postData.getExtras();
            NaboTeamData naboTeamData = null;
            if (postExtras != null) {
                naboTeamData = postExtras.getNaboTeamData();
            }

            PostData.ReplyOnBehalfOf replyOnBehalfOf = postData.getReplyOnBehalfOf();
            NaboTeamData replyOnBehalfOfTeamData = null;
            if (replyOnBehalfOf != null) {
                replyOnBehalfOfTeamData = replyOnBehalfOf.getNaboTeam();
            }

            // True when the raw origin scope string is present. Admin badges and admin name
            // handling only apply to posts that state their scope.
            boolean isPostScopeAvailable = !ObjectUtil.isNullOrEmpty(postData.getPostOriginScope());
            ItemOriginScope postOriginScope = postData.getItemOriginScope();

            /**
             * Verified positive flag handling.
             */
            if (account != null
                    && account.isAdmin()
                    && ((isPostScopeAvailable
                    && postOriginScope == ItemOriginScope.Admin
                    && postExtras != null
                    && naboTeamData == null)
                    || (replyOnBehalfOf != null
                    && replyOnBehalfOfTeamData == null))) {
                // The team-member badge goes to admin authors in two cases. Either the post states
                // an admin scope, has extras and carries no team data, or the post is written on
                // behalf of someone and that on-behalf data has no team.
                holder.verifiedFlag.setBackgroundResource(R.drawable.teammember);
                holder.verifiedFlag.setVisibility(View.VISIBLE);
            } else {

                // Otherwise a badge needs several things at once. The post is not made on behalf
                // of a group or organisation, and the author has no business or team data. The
                // type must be a reply, group post, event post, or regular post with a known
                // scope. Staff outranks lead, and lead outranks verified; an author with none of
                // these gets no badge.
                PostData.PostOnBehalfOfData onBehalfOfData = postData.getCreatedOnBehalfOf();
                if (onBehalfOfData == null
                        || (onBehalfOfData.getGroupId() == null
                        && onBehalfOfData.getOrganisationId() == null)) {
                    if (account != null
                            && account.getBusinessData() == null
                            && naboTeamData == null
                            && replyOnBehalfOfTeamData == null) {

                        if (itemType == ItemType.Reply
                                || itemType == ItemType.GroupCreated
                                || itemType == ItemType.EventCreated
                                || itemType == ItemType.EventShared
                                || (itemType == ItemType.Regular
                                && postOriginScope != ItemOriginScope.Unknown)) {

                            holder.verifiedFlag.setVisibility(account.isStaffMember() || account.isLead()
                                    || account.isVerified() ? View.VISIBLE : View.GONE);

                            if (account.isStaffMember()) {
                                holder.verifiedFlag.setBackgroundResource(R.drawable.teammember);
                            } else if (account.isLead()) {
                                holder.verifiedFlag.setBackgroundResource(R.drawable.leadmember);
                            } else if (account.isVerified()) {
                                holder.verifiedFlag.setBackgroundResource(R.drawable.verifieduser);
                            }
                        }
                    }
                }
            }


            // Sticky notes bind their text, stored index and avatar, then return before the
            // generic steps. With no avatar URL, any Picasso load still pending into the reused
            // image view is cancelled and the image cleared, so another row's picture cannot
            // appear.
            if (itemType == ItemType.StickyNote) {
                holder.textViewText.setText(TextUtils.linkSpannable(postData.getMessage()));
                holder.textViewText.setMovementMethod(new LinkMovementMethod());
                holder.textViewPosition.setText(String.valueOf(feedPosition));

                String avatarUrl = postData.getAvatar().getMedium();
                if (avatarUrl != null) {
                    Picasso.with(context).load(avatarUrl).into(holder.imageView);
                } else {
                    Picasso.with(context).cancelRequest(holder.imageView);
                    holder.imageView.setImageDrawable(null);
                }

                return convertView;
            }

            // Urgent alerts bind a tinted message, the time-before-now, the URL-decoded author
            // name and the organisation, then return.
            if (itemType == ItemType.UrgentAlert) {
                holder.textViewText.setBackgroundColor(context.getResources().getColor(R.color.alert_bgr));
                setMovementMethod(holder.textViewText);
                holder.textViewText.setText(TextUtils.linkSpannable(postData.getMessage()));
                holder.textViewText.setMovementMethod(new LinkMovementMethod());
                holder.textViewTime.setText(getTimestampFormattedTimeBeforeNow(feedPosition));
                holder.textViewPersonName.setText(
                        URLDecoder.decode(account.getName()));
                holder.textViewPersonName.setVisibility(View.VISIBLE);
                holder.textViewPersonOrganization.setText(postData.getOrganization());

                return convertView;
            }


//          set time
            boolean isPropertySales = itemType == ItemType.DomainPropertySalesResults;

            // The event block shows only when the extras carry event data with an id.
            // setupEventFields fills it through the holder field.
            if (postExtras != null) {

                PostEventData eventData = postExtras.getEventData();
                if (eventData != null && eventData.getId() != null) {

                    holder.eventLayout.setVisibility(View.VISIBLE);
                    holder.imageEventCover = (ImageView) convertView.findViewById(R.id.imageEventCover);

                    setupEventFields(postData);
                }

            }
            // Null when the date or signed-in account is missing, which leaves the time text
            // empty.
            holder.textViewTime.setText(getTimestampFormatedIntervalUntilNow(feedPosition));


            if (postData.getSubject() != null) {
                    // Subjects may contain HTML and are rendered through Html.fromHtml. In feed
                    // mode they are cut to one line with an ellipsis; resetView restores the
                    // normal typeface.
                    holder.textViewTitle.setText(Html.fromHtml(postData.getSubject()));
                    holder.textViewTitle.setVisibility(View.VISIBLE);

                if (!isDetail) {
                    holder.textViewTitle.setMaxLines(1);
                    holder.textViewTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
                }
            }


            // Only layouts with a location row bind it. A missing address hides the row, so a
            // recycled row does not keep another post's location.
            if (holder.locationLayout != null) {
                String address = getPostGeoLocationAddress(feedPosition);
                if (holder.textLocation != null && !ObjectUtil.isNullOrEmpty(address)) {
                    holder.textLocation.setText(address);
                    holder.locationLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.locationLayout.setVisibility(View.GONE);
                }
            }

            // A post by the signed-in user that arrived without an embedded account gets the
            // cached account attached. The change stays in mData for later binds.
            String postAccountId = postData.getAccountId();
            if (account == null
                    && postAccountId != null
                    && postAccountId.equals(userAccountId)) {
                postData.setAccount(accountBasicData);
            }

            // Posts still without an account stop here, with only the time, title, location and
            // event block filled. Later steps read the account's fields.
            if (postData.getAccount() == null) {

                return convertView;
            }

            // Property sales show a powered-by label. Other types, except welcome posts, show the
            // category: the most specific matching stored category name, or else the first raw
            // category id. The placeholder "dummy" hides the text but keeps its space.
            if (isPropertySales) {
                String poweredBy = context.getString(R.string.label_powered_by);
                holder.textViewPostInfo.setText(poweredBy);
                holder.textViewPostInfo.setVisibility(View.VISIBLE);
            } else if (itemType != ItemType.MultiWelcome) {
                String[] categories = postData.getCategories();
                if (categoriesData != null
                        && categories != null) {

                    CategoryData category =
                            categoriesData.getChildCategory(categories);

                    String subject = null;
                    if (category != null) {
                        subject = category.getName();
                    } else if (categories.length > 0) {
                        subject = postData.getCategories()[0];
                    }

                    if (subject != null) {
                        if (subject.equals("dummy")) {
                            holder.textViewPostInfo.setVisibility(View.INVISIBLE);
                        } else {
                            subject = String.format(context.getString(R.string.post_info), subject);
                            holder.textViewPostInfo.setText(subject);
                            holder.textViewPostInfo.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // The id and full message are written to hidden views that the thank and thankers
            // handlers read.
            holder.textViewId.setText(postData.getId());
            holder.textViewTextFull.setText(postData.getMessage());
            // Writes the index that the click listeners parse. On a recycled row this replaces the
            // previous post's index.
            holder.textViewPosition.setText(String.valueOf(feedPosition));


            Resources resources = context.getResources();
            final int textColor = resources.getColor(R.color.main_green);
            final int pressedColor = resources.getColor(R.color.main_green_pressed);
            // Read-more link. Its tap reads the row index three parents up, opens the post detail
            // as a non-reply tap, then calls onReplyClicked.
            final TouchableSpan span =
                    new TouchableSpan(textColor, pressedColor, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v
                                            .getParent().getParent().getParent())
                                            .findViewById(R.id.textIdPosition)).getText().toString());
                            startPostDetailActivity(position, false);

                            if (onPostActionListener != null) {
                                onPostActionListener.onReplyClicked();
                            }
                        }
                    });

            String message = postData.getMessage();
            // In feed mode, ellipsizeEndLink shortens the message using the two character limits
            // from AppConstants and adds the read-more link. Detail mode, or a missing message,
            // sets the whole text with its links.
            if (message != null && !isDetail) {
                String readMore = context.getResources().getString(R.string.read_more);
                span.ellipsizeEndLink(holder.textViewText,
                                      message,
                                      readMore,
                                      AppConstants.VALUE_LIMIT_CHARACTER,
                                      AppConstants.VALUE_MAX_CHARACTER);
            } else {
                holder.textViewText.setText(TextUtils.linkSpannable(message));
                holder.textViewText.setMovementMethod(new LinkMovementMethod());
            }


            Attachments att = postData.getAttachments();
            // Only layouts with an attachment bar bind it. Documents give a count label, such as
            // "1 document" or "3 documents", and a tap opens the attachments list with the
            // document list.
            if (holder.layoutAttachments != null) {
                final ArrayList documentsList = att.getDocuments();
                if (documentsList != null
                        && documentsList.size() > 0) {
                    if (documentsList.size() > 1) {
                        holder.attachmentsText.setText((documentsList.size()) + " documents");
                    } else {
                        holder.attachmentsText.setText((documentsList.size()) + " document");
                    }

                    holder.layoutAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ListAttachmentsActivity.class);

                            intent.putExtra("attachmentsDataParam",
                                            documentsList);
                            v.getContext().startActivity(intent);
                        }
                    });

                    holder.layoutAttachments.setVisibility(View.VISIBLE);
                }
            }

            // Fills the author name and avatar. It reads this row's holder field, which getView
            // set earlier.
            populateAccountValues(postData);

            showThankingInfo(postData, holder);

            // Set on every bind because resetView clears it. Reply rows replace it below with the
            // reply variant, which calls the reply endpoints.
            holder.textViewThank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeThank(v);
                }
            });

            // Looked up on each bind rather than when the row is built. A tap logs a GA event,
            // opens the detail for the stored index as a reply tap, then calls onReplyClicked.
            holder.textViewReply = (TextView) convertView.findViewById(R.id.buttonReply);
            holder.textViewReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logRepliedClicked();

                    int position = Integer.valueOf(
                            ((TextView) ((LinearLayout) v
                                    .getParent().getParent().getParent())
                                    .findViewById(R.id.textIdPosition)).getText().toString());
                    startPostDetailActivity(position, true);
                    if (onPostActionListener != null) {
                        onPostActionListener.onReplyClicked();
                    }
                }
            });

            // With zero replies there is no count and the singular label; one reply shows "1" with
            // the singular label; three show "3" with the plural label.
            int replyStringId = R.string.reply;
            String replyCount = null;
            ReplyData[] repliesMeta = postData.getRepliesMeta();
            int replies = getReplyCount(postData);
            if (replies == 1) {
                replyCount = String.valueOf(replies);
            } else if (replies > 1) {
                replyStringId = R.string.replies;
                replyCount = String.valueOf(replies);
            }

            holder.textViewReply.setText(replyStringId);
            holder.textViewReplies.setText(replyCount);

            // When replies are closed, the reply button hides if there are none and turns grey if
            // there are some. The closed-replies notice shows for every type except sponsored
            // posts.
            if (postData.isNoReplies()) {
                if (replies == 0) {
                    holder.textViewReply.setVisibility(View.GONE);
                } else {
                    CompatUtil compatUtil = CompatUtil.getInstance();
                    holder.textViewReply.setTextColor(
                            compatUtil.getColor(
                                    context.getResources(),
                                    R.color.feed_info));
                }
                if (itemType != ItemType.Sponsored) {
                    holder.textViewNoReplies.setVisibility(View.VISIBLE);
                }
            }

            // Type badges and labels. Each case sets only the views that resetView has already
            // hidden or cleared.
            switch (itemType) {
                case BusinessOffer:
                case Regular:

                    // Admin posts only change the name colour; no badge is shown.
                    if (postOriginScope == ItemOriginScope.Admin) {
                        // for Admin user
                        holder.textViewPersonName.setTextColor(
                                context.getResources().getColor(R.color.text_default_normal));
                    } else if (postOriginScope == ItemOriginScope.Organisation) {
                        // for organization user
                        holder.postTypeText.setText(context.getResources()
                                                            .getString(R.string.organization_post));
                        // Organisation posts get a white badge with the organisation icon. The
                        // post-info line shows the first category's name, or its raw id when it is
                        // not in the stored tree.
                        holder.postTypeLayout.setBackgroundColor(
                                context.getResources().getColor(R.color.white));
                        holder.postTypeLayout.setVisibility(View.VISIBLE);

                        holder.postTypeImageView.setVisibility(View.VISIBLE);
                        holder.postTypeImageView.setBackgroundResource(R.drawable.ic_organisation);

                        CategoryData category = null;

                        if (categoriesData != null) {
                            category = categoriesData.findById(postData.getCategories()[0]);
                        }

                        holder.textViewPostInfo.setText(
                                String.format(
                                        context.getResources().getString(R.string.post_info),
                                        (category != null ? category.getName()
                                                : postData.getCategories()[0])));
                    } else if (postOriginScope == ItemOriginScope.Group) {
                        // Group posts get a group badge. Private groups also get a members-only
                        // sub-badge with a lock icon.
                        holder.postTypeLayout.setBackgroundColor(
                                context.getResources().getColor(R.color.white));
                        holder.postTypeLayout.setVisibility(View.VISIBLE);

                        holder.postTypeText.setText(context.getResources().getString(R.string.group_post));
                        holder.postTypeImageView.setVisibility(View.VISIBLE);
                        holder.postTypeImageView.setBackgroundResource(R.drawable.ic_group);

                        // Any exception while reading the group's public flag is printed, and the
                        // members-only sub-badge stays hidden.
                        try {
                            if (!postData.getExtras().getGroupData().getIspublic()) {
                                holder.postSubTypeLayout.setVisibility(View.VISIBLE);
                                holder.postSubTypeText.setText(
                                        context.getResources().getString(R.string.group_members_only));
                                holder.postSubTypeImageView.setBackgroundResource(R.drawable.ic_lock);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (postOriginScope == ItemOriginScope.BusinessToResident) {

                        // The author's business subcategory, or no text when it is not among the
                        // stored categories.
                        String defaultString =
                                Preferences.getCategoryName(context, postData.getAccount().getBusinessData().getSubcategory());

                        // Offers show the offer bar, the offer date and, when terms exist, the
                        // terms link, with no type text; resource 0 clears the icon background.
                        // Other business posts show the business icon and label, with those offer
                        // views hidden. Both show the author's business subcategory name as the
                        // sub-badge.
                        int visibility = View.GONE;

                        String buttonText = null;
                        int resId = 0;

                        if (itemType == ItemType.BusinessOffer) {
                            resId = 0;
                            buttonText = null;
                            visibility = View.VISIBLE;
                        } else {
                            resId = R.drawable.ic_business;
                            buttonText = context.getResources().getString(R.string.business_post);
                        }

                        holder.postSubTypeText.setText(defaultString);
                        holder.postTypeText.setText(buttonText);
                        holder.postTypeImageView.setVisibility(View.VISIBLE);
                        holder.postTypeImageView.setBackgroundResource(resId);
                        holder.postTypeLayout.setBackgroundColor(
                                context.getResources().getColor(R.color.white));
                        holder.postTypeLayout.setVisibility(View.VISIBLE);
                        holder.offerLinearLayout.setVisibility(visibility);
                        holder.postSubTypeLayout.setVisibility(View.VISIBLE);
                        holder.offerDateLinearLayout.setVisibility(visibility);

                        if (itemType == ItemType.BusinessOffer) {
                            visibility = hasTermsAndConditions(postData) ? View.VISIBLE : View.GONE;
                            setBusinessOfferDate(postData, holder);
                        }
                        holder.viewTermsConditionsTextView.setVisibility(visibility);
                    }
                    break;
                // New-group posts get a tinted badge, a message limited to two lines with an
                // ellipsis, and the view-group button. resetViewConfig undoes the line limit on
                // recycled rows.
                case GroupCreated:
                    holder.postTypeLayout.setBackgroundColor(
                            context.getResources()
                                    .getColor(R.color.post_type_background));
                    holder.postTypeLayout.setVisibility(View.VISIBLE);

                    holder.postTypeText.setText(context.getResources().getString(R.string.new_group));
                    holder.postTypeImageView.setVisibility(View.VISIBLE);
                    holder.postTypeImageView.setBackgroundResource(R.drawable.ic_group);

                    holder.textViewText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    holder.textViewText.setMaxLines(2);

                    holder.textViewViewGroup.setVisibility(View.VISIBLE);
                    break;
                case EventCreated:
                    // The badge text depends on whether the event belongs to a group, to an
                    // organisation, or to neither.
                    PostData.PostExtrasData postExtrasData = postData.getExtras();
                    if (postExtrasData.getGroupData() != null) {
                        holder.postTypeText.setText("New group event");
                    } else if (postExtrasData.getOrganisationData() != null) {
                        holder.postTypeText.setText("New organisation event");
                    } else {
                        holder.postTypeText.setText(context.getResources().getString(R.string.event));
                    }
                    holder.postTypeLayout.setBackgroundColor(
                            context.getResources()
                                    .getColor(R.color.post_type_background));
                    holder.postTypeLayout.setVisibility(View.VISIBLE);

                    holder.postTypeImageView.setVisibility(View.VISIBLE);
                    holder.postTypeImageView.setBackgroundResource(R.drawable.ic_event);
                    break;
                case Reply:

                    // Replies hide the overflow control when both account constraints hold, hide
                    // their own reply button, and send thank taps to the reply endpoints.
                    if (AccountUtil.getInstance().hasConstrainOnAccount(postData)
                            && AccountUtil.getInstance().hasConstrainOnPost(postData)) {
                        holder.dummySpinner.setVisibility(View.INVISIBLE);
                    }
                    holder.textViewReply.setVisibility(View.GONE);
                    holder.textViewThank.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeReplyThank(v);
                        }
                    });
                    break;
                case MultiWelcome:
                    // Welcome posts hide the author header, message, action bar and line, and show
                    // the pager of new neighbours instead.
                    holder.topLayout.setVisibility(View.GONE);
                    holder.postTypeLayout.setBackgroundColor(
                            context.getResources()
                                    .getColor(R.color.post_type_background));
                    holder.postTypeLayout.setVisibility(View.VISIBLE);

                    holder.postTypeText.setText(context.getResources().getString(R.string.welcome_neighbours));
                    holder.postTypeImageView.setVisibility(View.VISIBLE);
                    holder.postTypeImageView.setBackgroundResource(R.drawable.ic_user);

                    holder.dummySpinner.setVisibility(View.INVISIBLE);
                    holder.textViewText.setVisibility(View.GONE);
                    holder.layoutActions.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);

                    setWelcomeLayout(feedPosition);
                    break;
                case Sponsored:
                    // Sponsored posts show a white badge, a pin icon when pinned, and the first
                    // category's name.
                    holder.postTypeText.setText(context.getResources().getString(R.string.label_sponsored_post));
                    holder.postTypeLayout.setBackgroundColor(
                            context.getResources().getColor(R.color.white));
                    holder.postTypeLayout.setVisibility(View.VISIBLE);

                    if (postData.isPinned()) {
                        holder.postTypeImageView.setVisibility(View.VISIBLE);
                        holder.postTypeImageView.setBackgroundResource(R.drawable.ic_pin);
                    }

                    CategoryData category = null;

                    if (categoriesData != null) {
                        category = categoriesData.findById(postData.getCategories()[0]);
                    }

                    holder.textViewPostInfo.setText(
                            String.format(
                                    context.getResources().getString(R.string.post_info),
                                    (category != null ? category.getName()
                                            : postData.getCategories()[0])));
                    break;

                default:
            }


            // The tag holds the gallery adapter made on an earlier bind of this row, if any.
            Object tag = holder.imageGalleryRecyclerView.getTag();

            if ((!isPropertySales)
                    && att != null
                    && att.getImages() != null
                    && att.getImages().size() > 0) {

                // Gallery image width. A single image takes the screen width minus any reply
                // padding. Several images also lose four 18 dp steps and a default margin. Example
                // at 1080 px, density 3, no reply padding, margin 48 px: 1080 − (54 × 4 + 48) =
                // 816 px, giving a 16:9 height of 459 px.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int horizontalPadding = 0;
                boolean isReply = itemType == ItemType.Reply;
                if (isReply) {
                    // Reply rows are indented, so both padding sizes are subtracted from the
                    // width.
                    horizontalPadding += resources.getDimensionPixelOffset(R.dimen.padding_medium_medium);
                    horizontalPadding += resources.getDimensionPixelOffset(R.dimen.padding_default_small);
                }

                List imagesList = att.getImages();
                int forumMargin = 0;
                int width;
                float widthOffset;

                if (imagesList.size() > 1) {
                    forumMargin = resources.getDimensionPixelOffset(R.dimen.padding_default);
                    widthOffset = metrics.widthPixels
                            - (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, metrics) * 4
                            + forumMargin)
                            - horizontalPadding;
                } else {
                    widthOffset = metrics.widthPixels;
                    widthOffset -= horizontalPadding;

                }

                width = (int) widthOffset;

                int height = itemType == ItemType.BusinessOffer
                        ? (int) (width * IMAGE_RATIO_4x3) : (int) (width * IMAGE_RATIO_16x9);

                ImageListAdapter imageListAdapter;
                // A reused adapter only gets new sizes, so the RecyclerView keeps its adapter
                // across binds.
                if (tag != null && tag instanceof ImageListAdapter) {
                    imageListAdapter = (ImageListAdapter) tag;
                    imageListAdapter.setDimensions(width, height, forumMargin, 0, 0, false);
                } else {

                    imageListAdapter =
                            new ImageListAdapter(activity,
                                                 null,
                                                 width,
                                                 height,
                                                 forumMargin,
                                                 0,
                                                 0,
                                                 false);
                    holder.imageGalleryRecyclerView.setAdapter(imageListAdapter);
                    holder.imageGalleryRecyclerView.setTag(imageListAdapter);
                }

                // In feed mode, and always for replies, a reused gallery scrolls back to the first
                // image.
                if (!isDetail || isReply) {
                    holder.imageGalleryRecyclerView.scrollToPosition(0);
                }

                // Sponsored images send a GA tap event labelled with the post and user. Other
                // posts clear the analytics info left on the reused adapter.
                if (itemType == ItemType.Sponsored) {
                    AnalyticUtil analyticUtil = AnalyticUtil.getInstance();
                    String screenName =
                            analyticUtil.getFeedScreenName(context, forumViewType, isDetail);
                    String label =
                            analyticUtil.getSponsoredPostLabel(postData.getId(), userAccountId);


                    imageListAdapter.setAnalyticsInfo(
                            screenName,
                            R.string.GA_CATEGORY_SPONSORED_POST,
                            R.string.GA_ACTION_IMAGE_TAPPED,
                            label);
                } else {
                    imageListAdapter.setAnalyticsInfo(null, 0, 0, null);
                }

                imageListAdapter.setData(imagesList);
                imageListAdapter.notifyDataSetChanged();

                ViewGroup.LayoutParams layoutParams = holder.imageGalleryRecyclerView.getLayoutParams();
                // The gallery is sized to the image height plus the default padding.
                layoutParams.height = height + resources.getDimensionPixelSize(R.dimen.padding_default);
                holder.imageGalleryRecyclerView.setLayoutParams(layoutParams);

                holder.imageGalleryRecyclerView.setVisibility(View.VISIBLE);
            } else if (tag != null
                    && tag instanceof ImageListAdapter) {
                // Rows without gallery images empty a reused adapter. resetView has already hidden
                // the gallery itself.
                ImageListAdapter imageListAdapter = (ImageListAdapter) tag;
                imageListAdapter.setData(null);
            }

            // Both take the bind-time holder. processPropertyView reads mData by feedPosition.
            processPropertyView(resources, holder, feedPosition, isPropertySales);
            setLatestReply(postData, repliesMeta, holder);

            view = convertView;
        }

        return view;
    }

    /**
     * The count comes from the counters, but only when repliesMeta is present. A post without
     * replies metadata reports zero.
     */
    private int getReplyCount(final PostData postData) {
        int replies = 0;

        ReplyData[] repliesMeta = postData.getRepliesMeta();

        if (repliesMeta != null) {
            CountersData counters = postData.getCounters();
            if (counters != null) {
                replies = counters.getReplies();
            }
        }

        return replies;
    }

    /**
     * Puts back the defaults that bind steps change only in some cases: type texts cleared,
     * badges, post info, thanks note, gallery and offer views hidden, and the header, line,
     * actions, thank button, overflow and message shown. The selector hides in detail mode; the
     * divider hides in detail mode and on the last row of the whole list.
     */
    private void resetView(final ViewHolder holder, final int position) {
        resetText(holder.postTypeText);
        resetText(holder.postSubTypeText);

        setVisibility(holder.offerLinearLayout, View.GONE);
        setVisibility(holder.postTypeLayout, View.GONE);
        setVisibility(holder.postTypeImageView, View.GONE);
        setVisibility(holder.postSubTypeLayout, View.GONE);
        setVisibility(holder.textViewPostInfo, View.GONE);
        setVisibility(holder.thankNoteTextView, View.GONE);
        setVisibility(holder.imageGalleryRecyclerView, View.GONE);
        setVisibility(holder.offerDateLinearLayout, View.GONE);
        setVisibility(holder.viewTermsConditionsTextView, View.GONE);
        setVisibility(holder.topLayout, View.VISIBLE);
        setVisibility(holder.line, View.VISIBLE);
        setVisibility(holder.layoutActions, View.VISIBLE);
        setVisibility(holder.textViewThank, View.VISIBLE);
        setVisibility(holder.dummySpinner, View.VISIBLE);
        setVisibility(holder.textViewText, View.VISIBLE);

        resetText(holder.textViewTime);
        resetText(holder.attachmentsText);
        resetText(holder.textViewReplies);

        // Avatar and thank listeners are cleared so that a recycled row cannot act for its
        // previous post when this type does not set them.
        resetOnClickListener(holder.imageView);
        resetOnClickListener(holder.textViewThank);

        if (holder.textViewTitle != null) {
            holder.textViewTitle.setTypeface(Typeface.DEFAULT);
            holder.textViewTitle.setVisibility(View.GONE);
        }

        if (holder.textViewPersonName != null) {
            holder.textViewPersonName.setVisibility(View.GONE);
            holder.textViewPersonName.setText(null);
            holder.textViewPersonName.setMovementMethod(null);
        }

        if (holder.textViewReply != null) {
            Resources resources = context.getResources();
            holder.textViewReply.setVisibility(View.VISIBLE);
            holder.textViewReply.setTextColor(
                    CompatUtil.getInstance().getColor(resources, R.color.main_green));
        }

        if (holder.selectorView != null) {
            int visibility = isDetail ? View.GONE : View.VISIBLE;
            holder.selectorView.setVisibility(visibility);
        }

        if (holder.dividerView != null) {
            int visibility = (isDetail || isLastItem(position)
                    ? View.GONE : View.VISIBLE);
            holder.dividerView.setVisibility(visibility);
        }
    }

    /**
     * Undoes the two-line limit that new-group rows put on the message.
     */
    private void resetViewConfig(final ViewHolder holder) {
        if (holder.textViewText != null) {
            holder.textViewText.setEllipsize(null);
            holder.textViewText.setMaxLines(Integer.MAX_VALUE);
        }
    }

    /**
     * Hides optional blocks on recycled rows. The thank count is always set INVISIBLE, keeping its
     * space, whatever visibility is passed.
     */
    private void resetVisibility(final ViewHolder holder, final int visibility) {
        setVisibility(holder.verifiedFlag, visibility);
        setVisibility(holder.propertySaleLinearLayout, visibility);
        setVisibility(holder.textViewViewGroup, visibility);
        setVisibility(holder.textViewTextFull, visibility);
        setVisibility(holder.eventLayout, visibility);
        setVisibility(holder.layoutAttachments, visibility);
        setVisibility(holder.welcomeLayout, visibility);
        setVisibility(holder.viewTermsConditionsTextView, visibility);
        setVisibility(holder.textViewThankNumber, View.INVISIBLE);

        setVisibility(holder.textViewNoReplies, visibility);
        setVisibility(holder.previousRepliesLayout, visibility);
        setVisibility(holder.linkTextView, visibility);
    }

    /**
     * Null-tolerant helpers, because many holder views are missing from some layouts.
     */
    private void setVisibility(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void resetText(final TextView textView) {
        if (textView != null) {
            textView.setText(null);
        }
    }

    private void resetOnClickListener(final View view) {
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    /**
     * Sends native links in the text to WebViewApi. A link that maps to a web view type opens in
     * the fragment container when onExternalLinkListener is set, and in the web view activity
     * otherwise. Links that do not map are left alone.
     */
    private void setMovementMethod(final TextView textView) {
        CustomLinkMovementMethod customLinkMovementMethod = CustomLinkMovementMethod.getInstance();
        final OnLinkClickedListener linkClickedListener = new OnLinkClickedListener() {
            @Override
            public void clickedOnNativeLink(final String url) {
                WebViewType viewType = WebViewApi.getTypeByNativeLink(context, url);

                if (viewType != null) {
                    if (onExternalLinkListener == null) {
                        intentWebViewActivity(null, viewType);
                    } else {
                        onExternalLinkListener.onClicked(R.id.frameLayout_container, viewType, null);
                    }
                }
            }
        };
        customLinkMovementMethod.setOnLinkClickedListener(linkClickedListener);
        textView.setMovementMethod(customLinkMovementMethod);
    }

    /**
     * Show view_line + "Latest reply" with click action.
     *
     * @param postData      PostData
     * @param repliesMeta   ReplyData[]
     * @param viewHolder
     */
    private void setLatestReply(final PostData postData,
                                final ReplyData[] repliesMeta,
                                final ViewHolder viewHolder) {
        // Only layouts with both views bind them. The label and its line show together, and only
        // when a latest reply exists and setLatestReplyLabel produced text.
        if (viewHolder.latestReplyTextView != null
                && viewHolder.latestReplyLineView != null) {
            int visibility = View.GONE;
            ReplyData latestReply = getLatestReply(repliesMeta);

            if (latestReply != null
                    && setLatestReplyLabel(viewHolder.latestReplyTextView, postData, latestReply)) {
                visibility = View.VISIBLE;
            }

            viewHolder.latestReplyTextView.setVisibility(visibility);
            viewHolder.latestReplyLineView.setVisibility(visibility);
        }
    }

    /**
     * Setup the message for latest reply
     *
     * @param textView target text view
     * @param postData PostData
     * @param replyData ReplyData
     * @return true if valid, else false
     */
    private boolean setLatestReplyLabel(final TextView textView,
                                        final PostData postData,
                                        final ReplyData replyData) {
        // DateUtil builds the date text from the post and reply times; empty text makes the label
        // invalid. The user's own reply reads "you replied". Other replies name the business, or
        // the member together with their organisation, and the name becomes a tappable span.
        boolean isValid = true;
        final AccountBasicsData accountBasicData = replyData.getAccount();
        final String accountId = accountBasicData.getId();
        TimestampData createdAt = postData.getTimestamp();
        TimestampData replyCreatedAt = replyData.getTimestamp();

        long timeOrigin = createdAt.getTimeStamp();
        long timeReply = replyCreatedAt.getTimeStamp();

        DateUtil dateUtil = DateUtil.getInstance();
        String dateString = dateUtil.getLatestReplyString(context, timeOrigin, timeReply);

        if (!ObjectUtil.isNullOrEmpty(dateString)) {
            if (accountId.equals(userAccountId)) {
                String format = context.getString(R.string.label_you_replied_to_this);
                String latestReply = String.format(format, dateString);
                textView.setText(latestReply);
            } else {
                String latestReply = null;
                String name = null;
                PostData.BusinessData businessData = accountBasicData.getBusinessData();
                if (businessData == null) {
                    PostData.PostOrganizationData organisationData = accountBasicData.getOrganisationData();

                    String format;
                    name = String.valueOf(
                            ObjectUtil.decodeHtml(accountBasicData.getName()));

                    if (organisationData == null) {
                        format = context.getString(R.string.label_replied_to_this);
                        latestReply = String.format(format, name, dateString);
                    } else {
                        String organisationName = String.valueOf(
                                ObjectUtil.decodeHtml(organisationData.getName()));
                        format = context.getString(R.string.label_replied_from_to_this);
                        latestReply = String.format(format, name, organisationName, dateString);
                    }

                } else {
                    String format = context.getString(R.string.label_replied_to_this);
                    name = String.valueOf(
                            ObjectUtil.decodeHtml(businessData.getName()));
                    latestReply = String.format(format, name, dateString);
                }

                final int textColor = context.getResources().getColor(R.color.main_green);
                final int pressedColor = context.getResources().getColor(R.color.main_green_pressed);
                final TouchableSpan span =
                        new TouchableSpan(textColor, pressedColor, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                intentLatestReply(accountBasicData);
                            }
                        });

                SpannableString spannableString = new SpannableString(latestReply);
                // The span covers the first place the name appears in the formatted label.
                setSpan(spannableString, span, latestReply, name);
                textView.setMovementMethod(new LinkTouchMovementMethod());
                textView.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
        } else {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Intent to Action Account activity
     *
     * @param index position of item
     */
    private void intentAccountActivity(int index) {
        // Reads the author id of the post at that mData index.
        intentAccountActivity(mData.get(index).getAccountId());
    }

    private void intentAccountActivity(String accountId) {
        // Sends a member-name GA event, then opens the account screen with the cached details of
        // the signed-in user.
        sendEvent(GAManager.getInstance().getCategoryFromHomeActivity(forumViewType, isDetail),
                R.string.GA_ACTION_MEMBER_NAME_TAPPED);

        IntentUtil.getInstance().accountActivity(activity,
                accountId,
                userAccountId,
                mySuburbId,
                meVerified,
                false);
    }

    /**
     * Intent to Action WebView to view group activity.
     *
     * @param groupId group id to view
     */
    private void intentWebViewGroup(final String groupId) {
        intentWebViewActivity(groupId, WebViewType.VIEW_GROUP);
    }

    /**
     * Intent to Action WebView activity
     *
     * @param groupId  group id to view (if available)
     * @param viewType type of WebView data view to display.
     */
    private void intentWebViewActivity(final String groupId, final WebViewType viewType) {
        // The view type goes to IntentUtil as its enum ordinal.
        IntentUtil.getInstance().webViewActivity(activity, groupId, viewType.ordinal());
    }

    /**
     * Intent to Action activity for Latest Reply
     *
     * @param accountBasicData AccountBasicData
     */
    private void intentLatestReply(final AccountBasicsData accountBasicData) {
        // Routes the tap on a latest-reply name by account type: residential to the account
        // screen, business to business details, organisation to the organisation screen. Other
        // types do nothing.
        UserAccount accountType = UserAccount.getType(accountBasicData.getType());
        switch (accountType) {
            case Residential:
                intentAccountActivity(accountBasicData.getId());
                break;
            case Business:
                intentBusinessDetailsActivity(accountBasicData);
                break;
            case Organisation:
            case Organization:
                intentOrganisationActivity(accountBasicData.getOrganisationData());
                break;
            default:
        }
    }

    /**
     * Get the latest Reply from responses
     *
     * @param repliesMeta ReplyData[]
     * @return ReplyData
     */
    private ReplyData getLatestReply(final ReplyData[] repliesMeta) {
        // Linear scan for the latest timestamp, where ties keep the earlier element. Example:
        // times 5, 9, 9 select the second reply. Returns null for a null or empty array.
        ReplyData result = null;

        if (repliesMeta != null && repliesMeta.length > 0) {
            result = repliesMeta[0];
            long maxDate = result.getTimestamp().getTimeStamp();
            for (int i = 1; i < repliesMeta.length; i++) {

                ReplyData replyData = repliesMeta[i];
                TimestampData timestamp = replyData.getTimestamp();
                long date = timestamp.getTimeStamp();

                if (date > maxDate) {
                    result = replyData;
                    maxDate = date;
                }
            }
        }

        return result;
    }

    /**
     * Open Terms and Conditions Activity
     *
     * @param itemView current View item
     */
    private void intentTermsConditionsActivity(final View itemView) {
        // Reads the row index two parents above the link. The terms text, the offer's start and
        // end timestamps and the user's timezone offset go to the terms screen, and a GA event is
        // sent after it starts.
        int position = Integer.valueOf(
                ((TextView) ((View) itemView.getParent().getParent()).findViewById(
                        R.id.textIdPosition)).getText().toString());

        PostData.BusinessOfferData businessOfferData =
                mData.get(position).getExtras().getBusinessOfferData();

        TimestampData startDate = businessOfferData.getOfferStartDate();
        TimestampData endDate = businessOfferData.getOfferEndDate();

        Intent intent = new Intent(activity, TermsConditionsActivity.class);
        intent.putExtra("param_item_description",
                businessOfferData.getTermsAndConditions());

        intent.putExtra("param_item_start_timestamp",
                startDate.getTimeStamp());
        intent.putExtra("param_item_end_timestamp",
                endDate.getTimeStamp());
        intent.putExtra("param_item_offset",
                accountBasicData.getTimezoneOffsetInMillis());

        activity.startActivity(intent);

        logViewTermsConditionsClicked();
    }

    /**
     * for business offer
     *
     * @param postData
     */
    private boolean hasTermsAndConditions(final PostData postData) {
        // Offers with null or empty terms hide the terms link.
        PostData.BusinessOfferData businessOfferData =
                postData.getExtras().getBusinessOfferData();
        String termsAndConditions = businessOfferData.getTermsAndConditions();

        return !ObjectUtil.isNullOrEmpty(termsAndConditions);
    }

    /**
     * for business offer
     *
     * @param postData
     * @param holder
     */
    private void setBusinessOfferDate(final PostData postData, final ViewHolder holder) {
        // DateUtil picks a date state from the offer's start and end, then formats the text for
        // that state in the user's timezone offset.
        PostData.BusinessOfferData businessOfferData =
                postData.getExtras().getBusinessOfferData();
        TimestampData startDate = businessOfferData.getOfferStartDate();
        TimestampData endDate = businessOfferData.getOfferEndDate();

        long startTimeMillis = startDate.getTimeStamp();
        long endTimeMillis = endDate.getTimeStamp();

        DateUtil dateUtil = DateUtil.getInstance();
        DateState dateState = dateUtil.getState(startTimeMillis, endTimeMillis);
        String offerDateString = dateUtil.getString(
                context,
                dateState,
                startTimeMillis,
                endTimeMillis,
                accountBasicData.getTimezoneOffsetInMillis());

        holder.offerDateTextView.setText(offerDateString);
    }

    /**
     * Reads mData by the feed index. Property sales get a bold title and a hidden header and
     * view-group bar, and their sale items are added with the GA screen name. The view-all link
     * and arrow appear only in feed mode with more than three sales. Other rows clear the sale
     * items and show the author name, except welcome posts.
     */
    private void processPropertyView(
            final Resources resources,
            final ViewHolder holder,
            final int position,
            final boolean isPropertySales) {

        PostData postData = mData.get(position);
        Drawable poweredByDrawable = null;
        Drawable rightArrowDrawable = null;
        String viewAllSalesText = null;

        int viewGroupVisibility = View.VISIBLE;
        int propertySaleVisibility = View.GONE;
        int viewAllSalesVisibility = View.GONE;

        if (isPropertySales) {
            FeedPropertyViewUtil feedPropertyViewUtil = FeedPropertyViewUtil.getInstance();

            poweredByDrawable = resources.getDrawable(R.drawable.ic_domain_logo);
            viewAllSalesText = context.getString(R.string.label_view_all_sales);

            if (!isDetail && feedPropertyViewUtil.getTotalNumberOfSales(postData) > 3) {
                rightArrowDrawable = resources.getDrawable(R.drawable.ic_arrow_right_green_normal);
                viewAllSalesVisibility = View.VISIBLE;
            }

            int screenName = isDetail
                    ? R.string.GA_SCREEN_POST_DETAIL : R.string.GA_SCREEN_NEARBY_FEED;

            String screenNameStringValue = context.getString(screenName);

            holder.textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
            holder.topLayout.setVisibility(View.GONE);
            viewGroupVisibility = View.GONE;
            propertySaleVisibility = View.VISIBLE;

            feedPropertyViewUtil.addPropertySaleItems(
                    context, mInflater, postData,
                    holder.propertySaleLinearLayout, screenNameStringValue);

        } else {
            if (holder.propertySaleLinearLayout != null) {
                holder.propertySaleLinearLayout.removeAllViews();
            }
            if (postData.getItemType() != ItemType.MultiWelcome) {
                holder.textViewPersonName.setVisibility(View.VISIBLE);
            }
        }

        if (holder.viewGroupLinearLayout != null) {
            holder.viewGroupLinearLayout.setVisibility(viewGroupVisibility);
        }

        // The view-all text is set only in layouts with a sale list, so other layouts are not
        // touched.
        if (holder.propertySaleLinearLayout != null) {
            holder.viewAllSalesTextView.setText(viewAllSalesText);
            holder.viewAllSalesTextView.setVisibility(viewAllSalesVisibility);
        }

        if (holder.poweredByImageView != null) {
            holder.poweredByImageView.setImageDrawable(poweredByDrawable);
        }

        if (holder.propertyHeaderLinearLayout != null) {
            holder.propertyHeaderLinearLayout.setVisibility(propertySaleVisibility);
        }

        if (holder.propertyHeaderLinearLayout != null) {
            holder.rightArrowImageView.setImageDrawable(rightArrowDrawable);
            holder.rightArrowImageView.setVisibility(propertySaleVisibility);
        }
    }

    /**
     * Log Tap on Reply event
     */
    private void logRepliedClicked() {
        sendEvent(R.string.GA_CATEGORY_POST_REPLIES, R.string.GA_ACTION_REPLY_STARTED);
    }

    /**
     * Log view terms & conditions click event
     */
    private void logViewTermsConditionsClicked() {
        sendEvent(R.string.GA_CATEGORY_BUSINESS_OFFER_POST,
                R.string.GA_ACTION_TERMS_CONDITIONS_TAPPED);
    }

    /**
     * Send GA event for given action.
     *
     * @param category category of message
     * @param action   action to be sent
     */
    private void sendEvent(int category, int action) {
        // The screen name depends on the forum view type and detail mode; the event value is
        // always 0.
        GAManager gaManager = GAManager.getInstance();
        String screenName = gaManager.getScreenNameFromHomeActivity(activity, forumViewType, isDetail);
        gaManager.sendEvent(activity, category, action, 0, screenName);
    }

    /**
     * Populate the post event field with values.
     *
     * @param postData PostData to extract values from
     */
    private void setupEventFields(final PostData postData) {

        // Fills the event block through the holder field, so it only works during getView once
        // that field is set. A missing start date gives empty date text. A missing cover cancels
        // any pending load into the reused image and clears it.
        PostData.PostExtrasData postExtras = postData.getExtras();
        PostEventData eventData = postExtras.getEventData();
        final String timeZone = accountBasicData != null ? accountBasicData.getTimezone() : null;

        String date = "";
        if (eventData.getStartDateTime() != null) {
            CustomDate customDate =
                    new CustomDate(eventData.getStartDateTime().getDate(), timeZone, context);

            date = customDate.formatToEventDate();
        }

        holder.textEventTitle.setText(Html.fromHtml(eventData.getName()));
        holder.textEventDate.setText(date);

        if (eventData.getCoverPhoto() != null) {
            Picasso.with(context).load(eventData.getCoverPhoto()).into(holder.imageEventCover);
        } else {
            Picasso.with(context).cancelRequest(holder.imageEventCover);
            holder.imageEventCover.setImageDrawable(null);
        }

        if (eventData.getGeolocation() != null
                && eventData.getGeolocation().getProperties() != null) {
            holder.textViewtEvenLocation.setText(eventData.getGeolocation() != null
                    ? eventData.getGeolocation().getProperties().getAddress() : "");
        } else {
            holder.textViewtEvenLocation.setText(null);
        }

        // Other attendees exclude the user. The tick, the button text and colour, and the
        // not-going button all follow whether the user is both an attendee and going.
        int otherAttendees = eventData.getOtherAttendeesGoing(userAccountId);
        boolean ismeGoing = eventData.isGoing(userAccountId);

        setOthersGoingText(ismeGoing, holder.textEventJoin, otherAttendees);

        if (eventData.isAttendee(userAccountId) && ismeGoing) {
            holder.imageEventTickGoing.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bigtick));
            holder.textEventGoing.setTextColor(getContext().getResources().getColor(R.color.menu_text_from));
            holder.textEventGoing.setText(getContext().getResources().getText(R.string.saved_event));
            holder.textEventNotGoing.setVisibility(View.VISIBLE);
        } else {
            holder.imageEventTickGoing.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_events));
            holder.textEventGoing.setTextColor(getContext().getResources().getColor(R.color.main_green));
            holder.textEventGoing.setText(getContext().getResources().getText(R.string.save_event));
            holder.textEventNotGoing.setVisibility(View.GONE);
        }

        ItemType itemType = postData.getItemType();
        // Events of unknown type and shared events drop the margins of the event block.
        if (itemType == ItemType.Unknown || itemType == ItemType.EventShared) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            params.setMargins(0, 0, 0, 0);
            holder.eventLayout.setLayoutParams(params);
        }

    }

    /**
     * Set the text for othersGoing
     *
     * @param ismeGoing instance of user status
     * @param textEvenGoing textView
     * @param otherAttendees amount of others going to event
     */
    private void setOthersGoingText(boolean ismeGoing, final TextView textEvenGoing,
                                    final int otherAttendees) {
        // With no other attendees, the line hides when the user is going and otherwise invites
        // them to save the event. With others, it uses the join_others plural; for example, 2
        // others picks the quantity-2 form with the number 2.
        if (otherAttendees == 0) {
            if (ismeGoing) {
                textEvenGoing.setVisibility(View.GONE);
            } else {
                textEvenGoing.setVisibility(View.VISIBLE);
                textEvenGoing.setText(getContext().getResources().getString(R.string.save_this_event));
            }
        } else {
            textEvenGoing.setVisibility(View.VISIBLE);
            textEvenGoing.setText(
                    getContext().getResources().
                            getQuantityString(R.plurals.join_others, otherAttendees, otherAttendees));
        }
    }

    /**
     * Setup context menu for current feed post item.
     *
     * @param postData PostData
     * @param view     current view
     * @param position of item
     */
    private void showItemOption(final PostData postData, final View view, final int position) {
        // Does nothing without a signed-in account. Own posts open the author sheet. Other posts
        // open the reader sheet at once when both constraints hold, with no report info. Otherwise
        // a spinner shows while the item's flags are fetched, and the sheet opens with them if the
        // host is still active. The content-changed flag is set as soon as the request is sent.
        if (userAccountId == null) {
            return;
        }
        final AccountUtil accountUtil;
        if (userAccountId.equals(postData.getAccountId())) {
            showAuthorMenuBottomSheet(postData, position);
        } else {
            // The item kind passed to the flag request and to the sheet.
            final String itemType = postData.getItemType() == ItemType.Reply ? "reply" : "post";

            accountUtil = AccountUtil.getInstance();
            final boolean noBlock = accountUtil.hasConstrainOnAccount(postData);
            final boolean noReport = accountUtil.hasConstrainOnPost(postData);
            if (noBlock && noReport) {
                showPostMenuBottomSheet(postData,
                                        null,
                                        userAccountId,
                                        itemType,
                                        true,
                                        true);
            } else {
                // The spinner sits in the same parent as the overflow control.
                RelativeLayout layout =
                        (RelativeLayout) view.getParent();
                final View progressView = layout.findViewById(R.id.progressBar);
                progressView.setVisibility(View.VISIBLE);

                String itemId = postData.getId();
                PostMuteHandler.checkFlags(
                        context,
                        itemId,
                        itemType,
                        new ApiCallback() {
                            @Override
                            public void onSuccess(Data data) {
                                if (isActive()) {
                                    ReportItemData reportItemData = (ReportItemData) data;
                                    ReportItem reportItem = reportItemData.getData();

                                    showPostMenuBottomSheet(postData,
                                                            reportItem,
                                                            userAccountId,
                                                            itemType,
                                                            noBlock,
                                                            noReport);

                                    progressView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode,
                                                  String message) {
                                if (isActive()) {
                                    progressView.setVisibility(View.GONE);
                                    BasicErrorHandler.displayMessage(activity, errorCode, message);
                                }

                            }
                        });

                setContentChanged();
            }
        }
    }

    private void showAuthorMenuBottomSheet(final PostData postData, final int position) {
        // Shown through fragmentManager and tagged so it can be found by its tag.
        AuthorMenuBottomSheet.newInstance(this,
                                          postData,
                                          position,
                                          goBack, goBackData,
                                          replyView,
                                          onPostActionListener)
                .show(fragmentManager, TagItem.AuthorMenuBottomSheet.getValue());
    }

    private void showPostMenuBottomSheet(final PostData postData,
                                         final ReportItem reportItem,
                                         final String userId,
                                         final String itemType,
                                         final boolean noBlock,
                                         final boolean noReport) {
        PostMenuBottomSheet.newInstance(postData, reportItem, userId, itemType, noBlock,
                                        noReport)
                .show(fragmentManager, TagItem.PostMenuBottomSheet.getValue());
    }


    /**
     * Setup a page viewer of new neighbours welcomed.
     *
     * @param position position of current post to display.
     */
    private void setWelcomeLayout(final int position) {

        // A new pager adapter is made on every bind. The -60 pixel page margin makes pages
        // overlap. The indicator shows only with more than one account; otherwise it stays
        // invisible but keeps its space.
        AccountBasicsData[] accounts = getAccounts(position);
        int welcomedAccounts = accounts != null ? accounts.length : 0;

        CustomPagerAdapter adapter = new CustomPagerAdapter(context, loadNewNeighbours(accounts));
        holder.viewpager.setAdapter(adapter);
        holder.viewpager.setPageMargin(-60);

        if (welcomedAccounts > 1) {
            holder.circleIndicator.setVisibility(View.VISIBLE);
            holder.circleIndicator.setViewPager(holder.viewpager);
        } else {
            holder.circleIndicator.setVisibility(View.INVISIBLE);
        }

        holder.welcomeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Build page item data from welcomed new neighbours.
     *
     * @param accounts array derive from extras.
     * @return new neighbours list.
     */
    private List<WelcomeNewNeighboursData> loadNewNeighbours(AccountBasicsData[] accounts) {
        // Returns null, not an empty list, when there are no accounts; CustomPagerAdapter counts
        // null as zero pages.
        int welcomedAccounts = accounts != null ? accounts.length : 0;
        List<WelcomeNewNeighboursData> neighbours = null;

        if (welcomedAccounts > 0) {
            neighbours = new ArrayList<>();
            for (int i = 0; i < welcomedAccounts; i++) {
                AccountBasicsData account = accounts[i];
                String avatar = getWelcomeAvatar(account);
                String name = account.getName();
                String location = account.getSuburbName();

                WelcomeNewNeighboursData welcomeNewNeighboursData =
                        new WelcomeNewNeighboursData(
                                avatar,
                                name,
                                location);

                neighbours.add(welcomeNewNeighboursData);
            }
        }

        return neighbours;
    }

    /**
     * Extract avatar url from given account.
     *
     * @param account to extract avatar from.
     * @return avatar url.
     */
    private String getWelcomeAvatar(final AccountBasicsData account) {
        AvatarData avatar = account.getAvatar();
        return avatar != null ? avatar.getMedium() : null;
    }

    /**
     * Callback used to communicate when post detail activity should be displayed.
     *
     * @param listener
     */
    public void setPostDetailListener(final PostDetailListener listener) {
        postDetailListener = listener;
    }

    /**
     * Show the detail of the post at the given position.
     *
     * @param position position of post to show
     */
    public void startPostDetailActivity(final int position, final boolean isReply) {
        // Acts only in feed mode, for posts other than notes and alerts, and only with a listener.
        // For forum view type 4, position 0 is skipped. The position is used as an mData index.
        if (!isDetail) {
            PostData item = getItem(position);

            if (item != null) {
                ItemType itemType = item.getItemType();

                if (postDetailListener != null
                        && itemType != ItemType.StickyNote
                        && itemType != ItemType.UrgentAlert) {
                    if (position != 0
                            || (forumViewType != 4)) {

                        boolean isReplyClick = false;
                        if (isReply) {
                            // isReplyClick is true only for a reply tap on a post with no replies.
                            isReplyClick = getReplyCount(item) == 0;
                        }

                        postDetailListener.showDetail(item, position, forumViewType, isReplyClick);
                    }
                }
            }
        }
    }

    /**
     * Fills the author name and avatar according to type and origin scope. The account is present
     * here, since getView returns earlier without one. The name listeners read the row index at
     * tap time.
     */
    private void populateAccountValues(final PostData postData) {
        AccountBasicsData account = postData.getAccount();

        ItemType itemType = postData.getItemType();
        ItemOriginScope originScope = postData.getItemOriginScope();

        String stateAbbreviation = account.getStateAbbreviation();

        // Interactive accounts
        int textColor = context.getResources().getColor(R.color.main_green);
        int pressedColor = context.getResources().getColor(R.color.main_green_pressed);
        OnClickListener profileClickListener;
        OnClickListener accountClickListener;
        OnClickListener nameClickListener;
        // Avatar taps open the account of the author of the post at the row's index, two parents
        // above the avatar.
        OnClickListener avatarClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(
                        ((TextView) ((LinearLayout) v.getParent().getParent())
                                .findViewById(R.id.textIdPosition)).getText().toString());
                intentAccountActivity(position);
            }
        };

        switch (itemType) {
            case BusinessOffer:
            case Regular:
                // Members, and residents posting to businesses, show as "name from suburb", with
                // the name opening their profile or their group.
                if (originScope == ItemOriginScope.Member
                        || originScope == ItemOriginScope.ResidentToBusiness) {
                    // display regular user profile
                    profileClickListener = getProfileClickListener();

                    setTextViewLabel(
                            holder.textViewPersonName,
                            profileClickListener,
                            account.getName(),
                            textFrom,
                            account.getSuburbName(),
                            textColor,
                            pressedColor);

                    Picasso.with(context).load(account.getAvatar().getMedium())
                            .into(holder.imageView);

                    holder.imageView.setOnClickListener(avatarClickListener);
                } else if (originScope == ItemOriginScope.Organisation) {
                    // create PostType circulated view
                    setTextViewLabel(
                            holder.textViewPersonName,
                            account.getName(),
                            textFrom,
                            postData.getExtras().getOrganisationData().getName(),
                            context.getResources().getColor(R.color.text_default_normal));
                    Picasso.with(context).load(account.getAvatar().getMedium())
                            .into(holder.imageView);
                } else if (originScope == ItemOriginScope.LeadsForum) {

                    // Leads-forum authors show their suburb and state joined by a comma; for
                    // example, suburb "A" and state "B" give "A, B".
                    accountClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v.getParent().getParent())
                                            .findViewById(R.id.textIdPosition)).getText()
                                            .toString());
                            intentAccountActivity(position);
                        }
                    };

                    String suburb = account.getSuburbName();
                    String suburbState = String.format("%1$s, %2$s", suburb, stateAbbreviation);
                    setTextViewLabel(
                            holder.textViewPersonName,
                            accountClickListener,
                            account.getName(),
                            textFrom,
                            suburbState,
                            textColor,
                            pressedColor);
                    Picasso.with(context)
                            .load(account.getAvatar().getMedium())
                            .into(holder.imageView);
                    holder.imageView.setOnClickListener(avatarClickListener);
                } else {
                    PostData.PostExtrasData postExtrasData = postData.getExtras();
                    // Group posts show either the group as author, or the member "in" the group
                    // with both names tappable.
                    if ((postExtrasData == null ? null : postExtrasData.getGroupData()) != null) {
                        if (postData.isPostedAsGroup()) {
                            // display group profile
                            profileClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int position = Integer.valueOf(
                                            ((TextView) ((LinearLayout) v
                                                    .getParent().getParent())
                                                    .findViewById(R.id.textIdPosition)).getText()
                                                    .toString());

                                    String groupId =
                                            mData.get(position).getExtras().getGroupData().getId();
                                    if (onExternalLinkListener == null) {
                                        intentWebViewGroup(groupId);
                                    } else {
                                        onExternalLinkListener.onClicked(
                                                R.id.frameLayout_container,
                                                WebViewType.VIEW_GROUP,
                                                groupId);
                                    }
                                }
                            };

                            setTextViewLabel(
                                    holder.textViewPersonName,
                                    profileClickListener,
                                    postData.getExtras().getGroupData().getName(),
                                    context.getResources().getString(R.string.posted),
                                    null,
                                    textColor,
                                    pressedColor);

                            Picasso.with(context)
                                    .load(
                                            postData.getExtras().getGroupData().getProfilePhoto()
                                                    .getMedium())
                                    .into(holder.imageView);
                            holder.imageView.setOnClickListener(avatarClickListener);
                        } else {

                            accountClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int position = Integer.valueOf(
                                            ((TextView) ((LinearLayout) v.getParent()
                                                    .getParent())
                                                    .findViewById(R.id.textIdPosition)).getText()
                                                    .toString());
                                    intentAccountActivity(position);
                                }
                            };

                            profileClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int position = Integer.valueOf(
                                            ((TextView) ((LinearLayout) v.getParent()
                                                    .getParent())
                                                    .findViewById(R.id.textIdPosition)).getText()
                                                    .toString());

                                    String groupId =
                                            mData.get(position).getExtras().getGroupData().getId();
                                    if (onExternalLinkListener == null) {
                                        intentWebViewGroup(groupId);
                                    } else {
                                        onExternalLinkListener.onClicked(
                                                R.id.frameLayout_container,
                                                WebViewType.VIEW_GROUP,
                                                groupId);
                                    }
                                }
                            };

                            setTextViewLabel(
                                    holder.textViewPersonName,
                                    accountClickListener,
                                    profileClickListener,
                                    account.getName(),
                                    textIn,
                                    postData.getExtras().getGroupData().getName(),
                                    textColor,
                                    pressedColor);

                            // display group and group logo

                            Picasso.with(context).load(account.getAvatar().getMedium())
                                    .into(holder.imageView);
                            holder.imageView.setOnClickListener(avatarClickListener);
                        }
                    } else if (originScope == ItemOriginScope.Admin) {

                        // Without team data the admin's own avatar is used. With a stated scope,
                        // only the first name is shown, followed by the team label.
                        NaboTeamData naboTeamData =
                                postExtrasData == null ? null : postExtrasData.getNaboTeamData();

                        String name;
                        String avatarUrl = null;
                        String organisation = null;
                        if (naboTeamData == null) {
//                          view admin profile
                            avatarUrl = account.getAvatar().getMedium();

                            if (ObjectUtil.isNullOrEmpty(postData.getPostOriginScope())) {
                                name = account.getName();
                            } else {
                                name = account.getFirstName();
                                organisation = context.getString(R.string.label_nabo_team);
                            }
                        } else {
//                          for NaboTeam user display

                            name = naboTeamData.getName();
                            avatarUrl = naboTeamData.getAvatar().getMedium();
                        }

                        setTextViewLabel(holder.textViewPersonName,
                                name,
                                textFrom,
                                organisation,
                                context.getResources()
                                        .getColor(R.color.text_default_normal));
                        Picasso.with(context).load(avatarUrl).into(holder.imageView);
                    } else {
                        // business profile

                        PostData.BusinessData businessData = account.getBusinessData();
                        // A business-scoped post without business data is logged to Crashlytics
                        // and reported through raiseException, and no name or avatar is set.
                        if (businessData == null) {
                            String message = String.format(
                                    "businessData is null, for post item id = %1$s",
                                    postData.getId());
                            Crashlytics.logException(new Exception(message));
                            raiseException();
                        } else {
                            // Both the name and the avatar open the business details and send a
                            // business-profile GA event.
                            nameClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    intentBusinessDetailsActivity(v);
                                }
                            };

                            setTextViewLabel(
                                    holder.textViewPersonName,
                                    nameClickListener,
                                    businessData.getName(),
                                    textFrom,
                                    businessData.getSuburbName(),
                                    textColor,
                                    pressedColor);

                            holder.imageView.setOnClickListener(nameClickListener);
                            Picasso.with(context).load(businessData.getLogo().getMedium())
                                    .into(holder.imageView);
                        }
                    }
                }
                break;
            case GroupCreated:
                profileClickListener = getProfileClickListener();

                setTextViewLabel(
                        holder.textViewPersonName,
                        profileClickListener,
                        account.getName(),
                        textFrom,
                        account.getSuburbName(),
                        textColor,
                        pressedColor);

                Picasso.with(context).load(account.getAvatar().getMedium())
                        .into(holder.imageView);
                holder.imageView.setOnClickListener(avatarClickListener);
                break;
            case EventCreated:

                // Member events show the member as "name from suburb" with a tappable name and
                // avatar.
                if (originScope == ItemOriginScope.Member) {
                    // display regular user profile

                    profileClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v.getParent().getParent())
                                            .findViewById(R.id.textIdPosition)).getText()
                                            .toString());
                            intentAccountActivity(position);
                        }
                    };

                    setTextViewLabel(
                            holder.textViewPersonName,
                            profileClickListener,
                            account.getName(),
                            textFrom,
                            account.getSuburbName(),
                            textColor,
                            pressedColor);

                    Picasso.with(context).load(account.getAvatar().getMedium())
                            .into(holder.imageView);

                    holder.imageView.setOnClickListener(avatarClickListener);
                } else if (originScope == ItemOriginScope.Admin) {
                    PostData.PostExtrasData postExtrasData = postData.getExtras();

                    NaboTeamData naboTeamData =
                            postExtrasData == null ? null : postExtrasData.getNaboTeamData();

                    String name;
                    String avatarUrl = null;
                    // Team data replaces the admin's name and avatar only for events of the team
                    // event type.
                    if (naboTeamData == null
                            || postExtrasData.getEventData() == null
                            || ObjectUtil.isNullOrEmpty(postExtrasData.getEventData().getType())
                            || EventData.EventType.NABO_EVENT != EventData.EventType
                            .getByKey(postExtrasData.getEventData().getType())
                            ) {
                        name = account.getName();
                        avatarUrl = account.getAvatar().getMedium();
                    } else {
//                          for NaboTeam user display
                        name = naboTeamData.getName();
                        avatarUrl = naboTeamData.getAvatar().getMedium();
                    }

                    setTextViewLabel(
                            holder.textViewPersonName,
                            name,
                            null,
                            null,
                            context.getResources().getColor(R.color.text_default_normal));
                    Picasso.with(context).load(avatarUrl).into(holder.imageView);
                } else if (originScope == ItemOriginScope.Organisation) {
                    // create PostType circulated view
                    setTextViewLabel(
                            holder.textViewPersonName,
                            account.getName(),
                            textFrom,
                            postData.getExtras().getOrganisationData().getName(),
                            context.getResources().getColor(R.color.text_default_normal));
                    Picasso.with(context).load(account.getAvatar().getMedium())
                            .into(holder.imageView);
                } else if (originScope == ItemOriginScope.Group) {

                    // Group events show the member "in" the group; the member name opens the
                    // account and the group name opens the group.
                    accountClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v.getParent().getParent())
                                            .findViewById(R.id.textIdPosition)).getText()
                                            .toString());
                            intentAccountActivity(position);
                        }
                    };

                    profileClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v.getParent()
                                            .getParent())
                                            .findViewById(R.id.textIdPosition)).getText()
                                            .toString());

                            String groupId = mData.get(position).getExtras()
                                    .getGroupData().getId();
                            if (onExternalLinkListener == null) {
                                intentWebViewGroup(groupId);
                            } else {
                                onExternalLinkListener.onClicked(
                                        R.id.frameLayout_container,
                                        WebViewType.VIEW_GROUP,
                                        groupId);
                            }
                        }
                    };

                    // create PostType group circulated view
                    setTextViewLabel(
                            holder.textViewPersonName,
                            accountClickListener,
                            profileClickListener,
                            account.getName(),
                            textIn,
                            postData.getExtras().getGroupData().getName(),
                            textColor,
                            pressedColor);
                    Picasso.with(context).load(account.getAvatar().getMedium())
                            .into(holder.imageView);

                }

                break;
            case EventShared:
                // Shared events show the sharer as "name from suburb" with a tappable name and
                // avatar.
                profileClickListener = getProfileClickListener();

                setTextViewLabel(
                        holder.textViewPersonName,
                        profileClickListener,
                        account.getName(),
                        textFrom,
                        account.getSuburbName(),
                        textColor,
                        pressedColor);

                Picasso.with(context).load(account.getAvatar().getMedium())
                        .into(holder.imageView);
                holder.imageView.setOnClickListener(avatarClickListener);
                break;
            case Sponsored:
                AdvertisementData advertisementData = postData.getExtras().getAdvertisementData();
                Advertiser advertiser = advertisementData.getAdvertiser();
                AvatarData avatarData = advertiser.getAvatar();
                String advertiserName = advertiser.getDisplayName();

                // The link is the ad's button link, or the advertiser's website when there is no
                // button link. The name, the avatar and the button each send their own GA action
                // and then open the link.
                String linkUrl = advertisementData.getButtonLink();
                boolean hasButton = !ObjectUtil.isNullOrEmpty(linkUrl);
                if (!hasButton) {
                    linkUrl = advertiser.getWebsite();
                }

                Resources resources = context.getResources();
                CompatUtil compatUtil = CompatUtil.getInstance();
                int linkColor = compatUtil.getColor(resources, R.color.main_green);
                int default_color = compatUtil.getColor(resources, R.color.main_green_pressed);

                final String finalLinkUrl = linkUrl;
                nameClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sponsoredLinkClick(
                                R.string.GA_ACTION_ADVERTISER_NAME_TAPPED,
                                postData.getId(),
                                finalLinkUrl);
                    }
                };

                setTextViewLabel(
                        holder.textViewPersonName,
                        nameClickListener,
                        advertiserName,
                        null,
                        null,
                        linkColor,
                        default_color);

                Picasso.with(context).load(avatarData.getMedium())
                        .into(holder.imageView);

                final String finalLinkUrl1 = linkUrl;
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sponsoredLinkClick(
                                R.string.GA_ACTION_ADVERTISER_AVATAR_TAPPED,
                                postData.getId(),
                                finalLinkUrl1);
                    }
                });

                // The button shows only when the ad has its own button link.
                if (hasButton) {

                    String buttonName = advertisementData.getButtonName();

                    holder.linkTextView.setText(buttonName);
                    final String finalLinkUrl2 = linkUrl;
                    holder.linkTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sponsoredLinkClick(
                                    R.string.GA_ACTION_BUTTON_TAPPED,
                                    postData.getId(),
                                    finalLinkUrl2);
                        }
                    });
                    holder.linkTextView.setVisibility(View.VISIBLE);
                }

                break;
            default:
        }

        // Replies in detail mode set their labels again here, and later steps win: the state
        // suffix for forum view type 5, the organisation label, the admin or team name, a group
        // posting on behalf, and finally the business name and logo.
        if (itemType == ItemType.Reply && isDetail) {

            accountClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.valueOf(
                            ((TextView) ((LinearLayout) v.getParent().getParent())
                                    .findViewById(R.id.textIdPosition)).getText().toString());
                    intentAccountActivity(position);
                }
            };

            setTextViewLabel(
                    holder.textViewPersonName,
                    accountClickListener,
                    account.getName(),
                    textFrom,
                    account.getSuburbName(),
                    textColor,
                    pressedColor);

            if (forumViewType == 5) {
                String suburbName = account.getSuburbName();
                if (!ObjectUtil.isNullOrEmpty(suburbName)
                        && !ObjectUtil.isNullOrEmpty(stateAbbreviation)) {
                    suburbName += ", " + stateAbbreviation;
                    setTextViewLabel(
                            holder.textViewPersonName,
                            accountClickListener,
                            account.getName(),
                            textFrom,
                            suburbName,
                            textColor,
                            pressedColor);
                }
            }

            // Organisation accounts show "name in organisation" without a tap target.
            if (postData.getAccount().getType().equals("organisation")) {
                setTextViewLabel(
                        holder.textViewPersonName,
                        account.getName(),
                        textIn,
                        postData.getAccount().getOrganisationData().getName(),
                        context.getResources().getColor(R.color.text_default_normal));
            }

            String avatarUrl;
            // Admin replies show the team's name and avatar when replying on behalf of a team;
            // otherwise they show the first name with the team label and no avatar listener.
            if (account.isAdmin()) {
                String organisation = null;

                PostData.ReplyOnBehalfOf replyOnBehalfOf = postData.getReplyOnBehalfOf();
                NaboTeamData naboTeamData =
                        replyOnBehalfOf == null ? null : replyOnBehalfOf.getNaboTeam();

                String name;

                if (naboTeamData == null) {
                    name = account.getFirstName();
                    organisation = context.getString(R.string.label_nabo_team);
                    avatarUrl = account.getAvatar().getMedium();
                } else {
                    name = naboTeamData.getName();
                    avatarUrl = naboTeamData.getAvatar().getMedium();
                }

                setTextViewLabel(
                        holder.textViewPersonName,
                        name,
                        textFrom,
                        organisation,
                        context.getResources().getColor(R.color.text_default_normal));
            } else {
                avatarUrl = account.getAvatar().getMedium();
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf(
                                ((TextView) ((LinearLayout) v.getParent().getParent())
                                        .findViewById(R.id.textIdPosition)).getText().toString());
                        intentAccountActivity(position);
                    }
                });
            }
            Picasso.with(context).load(avatarUrl).into(holder.imageView);

            // Replies made on behalf of a group show the group's name and photo, and both open the
            // group.
            if (postData.getReplyOnBehalfOf() != null
                    && postData.getReplyOnBehalfOf().getGroup() != null) {
                accountClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf(
                                ((TextView) ((LinearLayout) v.getParent().getParent())
                                        .findViewById(R.id.textIdPosition)).getText().toString());

                        String groupId = mData.get(position)
                                .getReplyOnBehalfOf().getGroup().getId();

                        if (onExternalLinkListener == null) {
                            intentWebViewGroup(groupId);
                        } else {
                            onExternalLinkListener.onClicked(
                                    R.id.frameLayout_container,
                                    WebViewType.VIEW_GROUP,
                                    groupId);
                        }
                    }
                };

                setTextViewLabel(
                        holder.textViewPersonName,
                        accountClickListener,
                        postData.getReplyOnBehalfOf().getGroup().getName(),
                        null,
                        null,
                        textColor,
                        pressedColor);

                Picasso.with(context).load(
                        postData.getReplyOnBehalfOf().getGroup().getProfilePhoto().getMedium())
                        .into(holder.imageView);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf(
                                ((TextView) ((LinearLayout) v.getParent().getParent())
                                        .findViewById(R.id.textIdPosition)).getText().toString());

                        String groupId = mData.get(position)
                                .getReplyOnBehalfOf().getGroup().getId();

                        if (onExternalLinkListener == null) {
                            intentWebViewGroup(groupId);
                        } else {
                            onExternalLinkListener.onClicked(
                                    R.id.frameLayout_container,
                                    WebViewType.VIEW_GROUP,
                                    groupId);
                        }
                    }

                });
            }

            // Business accounts show the business name, suburb and logo, with a name that opens
            // the business details.
            if (account.getBusinessData() != null) {
                Picasso.with(context).load(account.getBusinessData().getLogo().getMedium())
                        .into(holder.imageView);

                nameClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentBusinessDetailsActivity(v);
                    }
                };

                setTextViewLabel(
                        holder.textViewPersonName,
                        nameClickListener,
                        account.getBusinessData().getName(),
                        textFrom,
                        account.getBusinessData().getSuburbName(),
                        textColor,
                        pressedColor);
            }
        }
    }

    /**
     * Sends the sponsored-post GA tap, then lets LinkActionUtil open the link.
     */
    private void sponsoredLinkClick(
            final int actionResId,
            final String itemId,
            final String linkUrl) {
        sendEventSponsoredPostTab(actionResId, itemId);
        LinkActionUtil.getInstance().nextIntent(activity, linkUrl);
    }


    /**
     * Reads the row index two parents above the tapped view, sends a business-profile GA event,
     * and opens the business of that post's author.
     */
    private void intentBusinessDetailsActivity(View itemView) {
        sendEvent(R.string.GA_CATEGORY_BUSINESS_PROFILE,
                R.string.GA_ACTION_VIEW_BUSINESS_PROFILE);

        int position = Integer.valueOf(
                ((TextView) ((LinearLayout) itemView.getParent().getParent())
                        .findViewById(R.id.textIdPosition)).getText().toString());
        AccountBasicsData accountBasicsData = mData.get(position).getAccount();
        intentBusinessDetailsActivity(accountBasicsData);
    }

    private void intentBusinessDetailsActivity(AccountBasicsData accountBasicsData) {
        String businessId = accountBasicsData.getBusinessData().getId();

        Intent intent = new Intent(activity, BusinessDetailsActivity.class);
        intent.putExtra("param_item_id", businessId);
        activity.startActivity(intent);
    }

    private void intentOrganisationActivity(PostData.PostOrganizationData organizationData) {
        Intent intent = new Intent(activity, OrganisationCreatedActivity.class);
        intent.putExtra("param_item_id", organizationData.getId());
        activity.startActivity(intent);
    }

    /**
     * The index read is checked against mData's size before use. Regular posts made as a group
     * open the group; every other post opens its author's account.
     */
    private OnClickListener getProfileClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(
                        ((TextView) ((LinearLayout) v.getParent().getParent()).findViewById(
                                R.id.textIdPosition)).getText().toString());

                if (mData != null && mData.size() > position) {
                    PostData data = mData.get(position);

                    if (data != null) {
                        if (data.getItemType() == ItemType.Regular
                                && data.isPostedAsGroup()) {
                            final String groupId = data.getGroupId();
                            if (onExternalLinkListener == null) {
                                intentWebViewGroup(groupId);
                            } else {
                                onExternalLinkListener.onClicked(
                                        R.id.frameLayout_container,
                                        WebViewType.VIEW_GROUP,
                                        groupId);
                            }
                        } else {
                            final String accountId = data.getAccountId();
                            intentAccountActivity(accountId);
                        }
                    }
                }
            }
        };
    }

    /**
     * No tap target: the name is only coloured.
     */
    private void setTextViewLabel(
            final TextView textView,
            final String name,
            final String separator,
            final String subName,
            final int textColor) {
        setTextViewLabel(
                textView,
                null,
                name,
                separator,
                subName,
                textColor,
                0);
    }

    private void setTextViewLabel(
            final TextView textView,
            final OnClickListener nameClickListener,
            final String name,
            final String separator,
            final String subName,
            final int textColor,
            final int pressedColor) {
        setTextViewLabel(
                textView,
                nameClickListener,
                null,
                name,
                separator,
                subName,
                textColor,
                pressedColor);
    }

    /**
     * Builds "name separator subName" from HTML-decoded parts. Without a sub-name it shows the
     * name, plus the separator unless that is textFrom. Without listeners, the name is coloured.
     * With listeners, the name gets one TouchableSpan, and the text from the first occurrence of
     * the sub-name to the end gets another. Example: "Owner from Town" gives a name span over 0–5
     * and a sub span over 11–15.
     */
    private void setTextViewLabel(
            final TextView textView,
            final OnClickListener nameClickListener,
            final OnClickListener clickListener,
            final String name,
            final String separator,
            final String subName,
            final int textColor,
            final int pressedColor) {
        final String decodedName = ObjectUtil.decodeHtml(name);
        final String decodedSeparator = ObjectUtil.decodeHtml(separator);
        final String decodedSubName = ObjectUtil.decodeHtml(subName);

        String nameTxt;
        if (ObjectUtil.isNullOrEmpty(decodedSubName)) {
            nameTxt = decodedName;

            // a lone "from" separator is left out
            if (!ObjectUtil.isNullOrEmpty(decodedSeparator)
                    && !decodedSeparator.equals(textFrom)) {
                String format = "%1$s %2$s";
                nameTxt = String.format(format, decodedName, decodedSeparator);
            }
        } else {
            String format = "%1$s %2$s %3$s";
            nameTxt = String.format(format, decodedName, decodedSeparator, decodedSubName);
        }

        SpannableString spannableString = new SpannableString(nameTxt);
        if (nameClickListener == null
                && clickListener == null) {
            final ForegroundColorSpan spanForeColor =
                    new ForegroundColorSpan(textColor);

            spannableString.setSpan(spanForeColor, 0, decodedName.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // LinkTouchMovementMethod lets the TouchableSpans react to touches.
            textView.setMovementMethod(new LinkTouchMovementMethod());
            final TouchableSpan nameSpan;
            if (nameClickListener != null) {
                nameSpan = new TouchableSpan(textColor, pressedColor, nameClickListener);
                spannableString.setSpan(nameSpan, 0, decodedName.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (clickListener != null) {
                int start = nameTxt.indexOf(decodedSubName);
                int end = nameTxt.length();
                final TouchableSpan clickSpan =
                        new TouchableSpan(textColor, pressedColor, clickListener);
                spannableString.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spannableString);
    }

    /**
     * Display thank note.
     *
     * @param postData
     * @param holder
     */
    private void showThankingInfo(PostData postData, final ViewHolder holder) {
        ItemType itemType = postData.getItemType();
        final PostData.ThankerData[] thankers = postData.getThankers();

        // No thankers hides the count, the note and the lower line.
        if (thankers == null || thankers.length == 0) {
            // hide thank info view
            holder.textViewThankNumber.setVisibility(View.INVISIBLE);
            holder.thankNoteTextView.setVisibility(View.GONE);
//      hide the bottom line
            holder.line2.setVisibility(View.GONE);
        } else {
            Resources resources = context.getResources();
            final int textColor = resources.getColor(R.color.main_green);
            final int pressedColor = resources.getColor(R.color.main_green_pressed);

            holder.textViewThankNumber.setText(String.valueOf(thankers.length));
            holder.textViewThankNumber.setVisibility(View.VISIBLE);
            holder.thankNoteTextView.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);

            String notePrefix = null;
            String noteSuffixOthers = null;
            TouchableSpan mainSpan = null;
            TouchableSpan subSpan = null;

            if (postData.getThankAccountIds().contains(userAccountId)) {
                notePrefix = String.valueOf(
                        Html.fromHtml(accountBasicData.getName()));
                UserAccount account = UserAccount.getType(accountBasicData.getType());
                if (account == UserAccount.Residential) {
                    mainSpan = new TouchableSpan(textColor, pressedColor, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String accountId = accountBasicData.getId();
                            intentAccountActivity(accountId);
                        }
                    });
                }
            } else {
                PostData.ThanksMetaData thanksMetaData =
                        postData.getThanksMeta()[0];
                notePrefix = String.valueOf(
                        Html.fromHtml(thanksMetaData.getName()));

                UserAccount account = UserAccount.getType(thanksMetaData.getType());
                if (account == UserAccount.Residential) {
                    mainSpan = new TouchableSpan(textColor, pressedColor, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = Integer.valueOf(
                                    ((TextView) ((LinearLayout) v.getParent().getParent())
                                            .findViewById(R.id.textIdPosition)).getText()
                                            .toString());
                            String accountId =
                                    mData.get(position).getThanksMeta()[0].getAccountId();
                            intentAccountActivity(accountId);
                        }
                    });
                }
            }

            // Everyone but the named person; for example, 4 thankers give "3 others" through the
            // other_thankers plural.
            int othersAmount = (thankers.length - 1);
            if (othersAmount > 0) {
                noteSuffixOthers = resources.getQuantityString(
                        R.plurals.other_thankers,
                        othersAmount,
                        othersAmount);
                subSpan = new TouchableSpan(textColor, pressedColor, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String id = ((TextView) ((LinearLayout) v
                                .getParent().getParent()).findViewById(R.id.textId)).getText()
                                .toString();
                        final boolean isReply = itemType == ItemType.Reply;
                        Intent intent =
                                new Intent(activity, PostThankersActivity.class);
                        intent.putExtra("paramPostId", id);
                        intent.putExtra("paramIsReply", isReply);
                        activity.startActivity(intent);
                    }
                });
            }

            // Welcome posts say "welcomed"; every other type says "thanked".
            String verbSuffix = itemType == ItemType.MultiWelcome
                    ? context.getString(R.string.welcomed_small)
                    : context.getString(R.string.thanked_small);

            String thankNoteText;

            if (!ObjectUtil.isNullOrEmpty(noteSuffixOthers)) {
                String format =
                        activity.getString(R.string.label_thank_note_with_others_format);
                thankNoteText = String.format(
                        format,
                        notePrefix,
                        noteSuffixOthers,
                        verbSuffix);
            } else {
                String format =
                        activity.getString(R.string.label_format_append_two_values);
                thankNoteText = String.format(
                        format,
                        notePrefix,
                        verbSuffix);
            }
            SpannableString spannableString = new SpannableString(thankNoteText);

            // The spans go on the first occurrences of the prefix and the others text. A null span
            // or empty text adds nothing.
            setSpan(spannableString, mainSpan, thankNoteText, notePrefix);
            setSpan(spannableString, subSpan, thankNoteText, noteSuffixOthers);

            holder.thankNoteTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        if (postData.getThankAccountIds().contains(userAccountId)) {
            if (itemType == ItemType.MultiWelcome) {
                holder.textViewThank
                        .setText(context.getResources().getString(R.string.welcomed));
                holder.textViewThank.setTextColor(
                        context.getResources().getColor(R.color.text_default_normal));
            } else {
                holder.textViewThank
                        .setText(context.getResources().getString(R.string.thanked));
                holder.textViewThank.setTextColor(
                        context.getResources().getColor(R.color.text_default_normal));
            }
        } else {
            if (itemType == ItemType.MultiWelcome) {
                holder.textViewThank
                        .setText(context.getResources().getString(R.string.welcome_caps));
                holder.textViewThank.setTextColor(
                        context.getResources().getColor(R.color.main_green));
            } else {
                holder.textViewThank
                        .setText(context.getResources().getString(R.string.thank));
                holder.textViewThank.setTextColor(
                        context.getResources().getColor(R.color.main_green));
            }
        }
    }

    /**
     * Add action span to a text text.
     *
     * @param text   SpannableString
     * @param span   TouchableSpan
     * @param fullText Text
     * @param subText Text
     */
    private void setSpan(final SpannableString text,
                         final TouchableSpan span,
                         final String fullText,
                         final String subText) {
        // Finds the first occurrence of subText and spans it. Missing text, or a null span, leaves
        // the string unchanged.
        if (span != null
                && !ObjectUtil.isNullOrEmpty(fullText)
                && !ObjectUtil.isNullOrEmpty(subText)) {
            int start = fullText.indexOf(subText);

            if (start > -1) {
                int endIndex = start + subText.length();
                text.setSpan(span, start, endIndex, 0);
            }
        }
    }

    /**
     * Update post message for given post id.
     *
     * @param postItemId, postItemId
     * @param msg,        message
     */
    public void updatePost(final String postItemId, final String msg) {
        // Updates the first post with that id and redraws. The content-changed flag is set even
        // when no post matches.
        PostData postData = getPostData(postItemId);

        if (postData != null) {
            postData.setMessage(msg);
            notifyDataSetChanged();
        }

        setContentChanged();
    }

    /**
     * Update flag report for post if flagged for abuse.
     *
     * @param postItemId post id
     */
    public void updatePostReplyReport(final String postItemId) {
        // Only marks the stored post as reported; nothing is redrawn.
        PostData postData = getPostData(postItemId);
        if (postData != null) {
            postData.setReported(true);
        }
    }

    /**
     * Retrieve post from list based on item id.
     *
     * @param postItemId post id.
     * @return item object or NULL if unavailable.
     */
    private PostData getPostData(final String postItemId) {
        // Linear search by id that returns the first match, or null. Posts with a null id never
        // match.
        PostData postData = null;

        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                PostData temp = mData.get(i);
                if (postItemId.equals(temp.getId())) {
                    postData = temp;
                    break;
                }
            }
        }

        return postData;
    }

    public void setReplyView(final View replyView) {
        this.replyView = replyView;
    }

    /**
     * The current text of the button is the thanked state, so the text set by showThankingInfo
     * decides the direction. The thanking flag stops a second tap until the request ends.
     */
    private void changeThank(final View view) {
        if (!thanking) {
            thanking = true;
            String thankString = ((TextView)
                    ((RelativeLayout) view.getParent()).findViewById(R.id.buttonThank)).getText()
                    .toString();

            boolean thanked = thankString.equals(context.getResources().getString(R.string.thanked))
                    || thankString.equals(context.getResources().getString(R.string.welcomed));
            if (!thanked) {

                thank(view);
            } else {
                unthank(view);
            }
        }
    }

    /**
     * Same rule as changeThank, but sends reply thank requests.
     */
    private void changeReplyThank(final View view) {
        if (!thanking) {
            thanking = true;
            boolean thanked = ((TextView)
                    ((RelativeLayout) view.getParent())
                            .findViewById(R.id.buttonThank)).getText()
                    .toString().equals(context.getResources().getString(R.string.thanked))
                    || ((TextView)
                    ((RelativeLayout) view.getParent())
                            .findViewById(R.id.buttonThank)).getText()
                    .toString()
                    .equals(context.getResources().getString(R.string.welcomed));
            if (!thanked) {

                thankReply(view);
            } else {
                unthankReply(view);
            }

        }
    }

    /**
     * Reads the post id and row index from the row root three parents up, then swaps the button
     * for a spinner. On success, the user is added to the post's thankers in mData and only the
     * thank views of that row are redrawn. On failure, the button comes back and the error is
     * shown.
     */
    private void thank(View v) {
        final LinearLayout topView = (LinearLayout) v.getParent().getParent().getParent();
        TextView idView = (TextView) topView.findViewById(R.id.textId);
        final int position = Integer.valueOf(
                ((TextView) topView.findViewById(R.id.textIdPosition)).getText().toString())
                .intValue();
        showThankProgress(topView);
        PostThankHandler.thank(context,
                               idView.getText().toString(),
                               new ApiCallback() {
                                   @Override
                                   public void onSuccess(Data data) {
                                       thanking = false;
                                       if (isActive()) {
                                           // The row index was read when the thank was tapped. The
                                           // local post gains the user as a thanker, and only the
                                           // thank views are refreshed.
                                           mData.get(position).addThanker(userAccountId);
                                           updateThankingInfo(topView, position);

                                           hideThankProgress(topView);
                                       }
                                   }

                                   @Override
                                   public void onFailure(int errorCode, String message) {
                                       thanking = false;
                                       if (isActive()) {
                                           hideThankProgress(topView);
                                           BasicErrorHandler.displayMessage(activity, errorCode,
                                                                            message);
                                       }
                                   }
                               });

        setContentChanged();
    }

    /**
     * Same flow as thank, but through the reply endpoint.
     */
    private void thankReply(View v) {
        final LinearLayout topView = (LinearLayout) v.getParent().getParent().getParent();
        TextView idView = (TextView) topView.findViewById(R.id.textId);
        final int position = Integer.valueOf(
                ((TextView) topView.findViewById(R.id.textIdPosition)).getText().toString())
                .intValue();
        showThankProgress(topView);
        PostReplyHandler.thankReply(context,
                                    idView.getText().toString(),
                                    new ApiCallback() {
                                        @Override
                                        public void onSuccess(Data data) {
                                            thanking = false;
                                            if (isActive()) {
                                                mData.get(position)
                                                        .addThanker(userAccountId);
                                                updateThankingInfo(topView, position);
                                                hideThankProgress(topView);
                                            }

                                        }

                                        @Override
                                        public void onFailure(int errorCode,
                                                              String message) {
                                            thanking = false;
                                            if (isActive()) {
                                                BasicErrorHandler.displayMessage(activity, errorCode,
                                                                                 message);
                                                hideThankProgress(topView);
                                            }
                                        }
                                    });

        setContentChanged();
    }

    /**
     * Builds a partial holder from the row's thank views. showThankingInfo touches only those four
     * views, so the row is updated without a full rebind.
     */
    private void updateThankingInfo(LinearLayout topView, int position) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.thankNoteTextView =
                (TextView) topView.findViewById(R.id.textView_thank_note);
        viewHolder.textViewThank =
                (TextView) topView.findViewById(R.id.buttonThank);
        viewHolder.textViewThankNumber =
                (TextView) topView.findViewById(R.id.textThankedNum);
        viewHolder.line2 = topView.findViewById(R.id.line2);

        showThankingInfo(mData.get(position), viewHolder);
    }

    /**
     * Same flow as thankReply, but removes the user from the reply's thankers.
     */
    private void unthankReply(View v) {
        final LinearLayout topView =
                (LinearLayout) v.getParent().getParent().getParent();
        final TextView idView =
                (TextView) topView.findViewById(R.id.textId);
        final int position = Integer.valueOf(
                ((TextView) topView.findViewById(R.id.textIdPosition)).getText().toString())
                .intValue();
        showThankProgress(topView);
        PostReplyHandler.unthankReply(
                context, idView.getText().toString(), new ApiCallback() {
                    @Override
                    public void onSuccess(Data data) {
                        thanking = false;
                        if (isActive()) {

                            mData.get(position).removeThanker(userAccountId);
                            updateThankingInfo(topView, position);
                            hideThankProgress(topView);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        thanking = false;
                        if (isActive()) {

                            BasicErrorHandler.displayMessage(activity,
                                                             errorCode,
                                                             message);
                            hideThankProgress(topView);
                        }
                    }
                });

        setContentChanged();
    }

    /**
     * Same flow as thank, but removes the user from the post's thankers.
     */
    private void unthank(View v) {
        final LinearLayout topView = (LinearLayout) v.getParent().getParent().getParent();
        final TextView idView = (TextView) topView.findViewById(R.id.textId);
        final int position = Integer.valueOf(
                ((TextView) topView.findViewById(R.id.textIdPosition)).getText().toString())
                .intValue();
        showThankProgress(topView);
        PostThankHandler.unthank(context,
                                 idView.getText().toString(),
                                 new ApiCallback() {
                                     @Override
                                     public void onSuccess(Data data) {
                                         thanking = false;
                                         if (isActive()) {
                                             mData.get(position)
                                                     .removeThanker(userAccountId);

                                             updateThankingInfo(topView, position);

                                             hideThankProgress(topView);
                                         }
                                     }

                                     @Override
                                     public void onFailure(int errorCode, String message) {
                                         thanking = false;
                                         if (isActive()) {
                                             BasicErrorHandler.displayMessage(activity,
                                                                              errorCode,
                                                                              message);
                                             hideThankProgress(topView);
                                         }
                                     }
                                 });

        setContentChanged();

    }

    /**
     * Set listener for user options on post.
     *
     * @param onPostActionListener User Listener
     */
    public void setOnPostActionListener(OnPostActionListener onPostActionListener) {
        this.onPostActionListener = onPostActionListener;
    }

    public void setOnExternalLinkListener(OnExternalLinkListener onExternalLinkListener) {
        this.onExternalLinkListener = onExternalLinkListener;
    }

    /**
     * The spinner is set GONE once the request ends, and set back to VISIBLE while it runs. The
     * thank button goes INVISIBLE meanwhile, so it keeps its space and the row does not reflow.
     */
    private void hideThankProgress(final LinearLayout topView) {
        // hide progress and show thank
        final View progressBarThank = topView.findViewById(R.id.progressBarThank);
        progressBarThank.setVisibility(View.GONE);
        View viewById = topView.findViewById(R.id.buttonThank);
        viewById.setVisibility(View.VISIBLE);
    }

    private void showThankProgress(final LinearLayout topView) {
        // show progress
        final View progressBarThank = topView.findViewById(R.id.progressBarThank);
        progressBarThank.setVisibility(View.VISIBLE);
        View viewById = topView.findViewById(R.id.buttonThank);
        viewById.setVisibility(View.INVISIBLE);
    }

    /**
     * The same pattern for the event going button and its spinner.
     */
    private void hideGoingProgress(final LinearLayout topView) {
        // hide progress and show going
        final View progressBarThank = topView.findViewById(R.id.progressBarGoing);
        progressBarThank.setVisibility(View.GONE);
        View viewById = topView.findViewById(R.id.buttonGoing);
        viewById.setVisibility(View.VISIBLE);
    }

    private void showGoingProgress(final LinearLayout topView) {
        // show progress
        final View progressBarThank = topView.findViewById(R.id.progressBarGoing);
        progressBarThank.setVisibility(View.VISIBLE);
        View viewById = topView.findViewById(R.id.buttonGoing);
        viewById.setVisibility(View.INVISIBLE);
    }

    /**
     * The event data is taken when the request is sent. On success the tick, the going button and
     * the not-going button change in place, the attendee status is updated locally, and the others
     * text is recomputed; the row is not rebound. On failure only the spinner hides.
     */
    private void saveEvent(final LinearLayout topView, final int position) {
        PostEventData eventdata = mData.get(position).getExtras().getEventData();

        EventHandler.attendEvent(context, eventdata.getId(),
                                 EventAttendeesData.AttendStatus.GOING.getKey(),
                                 new ApiCallback() {
                                     @Override
                                     public void onSuccess(Data data) {
                                         if (isActive()) {
                                             hideGoingProgress(topView);
                                             ((ImageView) topView.findViewById(
                                                     R.id.imageViewGoingTick))
                                                     .setImageDrawable(getContext().getResources()
                                                                               .getDrawable(
                                                                                       R.drawable
                                                                                               .ic_bigtick));
                                             topView.findViewById(R.id.buttonNotGoing)
                                                     .setVisibility(View.VISIBLE);
                                             ((TextView) topView.findViewById(R.id.buttonGoing))
                                                     .setText(getContext().getResources().getText(
                                                             R.string.saved_event));
                                             ((TextView) topView.findViewById(R.id.buttonGoing))
                                                     .setTextColor(getContext().getResources()
                                                                           .getColor(R.color
                                                                                   .menu_text_from));

                                             eventdata.updateAttendeeStatus(userAccountId,
                                                                            EventAttendeesData.AttendStatus.GOING);
                                             int others = eventdata.getOtherAttendeesGoing(userAccountId);
                                             setOthersGoingText(true, (TextView) topView.findViewById(R.id.textViewJoin), others);
                                         }
                                     }

                                     @Override
                                     public void onFailure(int errorCode, String message) {
                                         if (isActive()) {
                                             hideGoingProgress(topView);
                                             BasicErrorHandler.displayMessage(activity,
                                                                              errorCode,
                                                                              message);
                                         }
                                     }
                                 });

        setContentChanged();
    }

    /**
     * The opposite of saveEvent: it sends a cancel-attendance status and restores the save state
     * in place.
     */
    private void unsaveEvent(final LinearLayout topView, final int position) {
        final PostEventData eventdata = mData.get(position).getExtras().getEventData();

        EventHandler.attendEvent(context, eventdata.getId(),
                                 EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE.getKey(),
                                 new ApiCallback() {
                                     @Override
                                     public void onSuccess(Data data) {
                                         if (isActive()) {
                                             hideGoingProgress(topView);
                                             ((ImageView) topView.findViewById(
                                                     R.id.imageViewGoingTick))
                                                     .setImageDrawable(getContext().getResources()
                                                                               .getDrawable(
                                                                                       R.drawable
                                                                                               .ic_events));
                                             topView.findViewById(R.id.buttonNotGoing)
                                                     .setVisibility(View.GONE);
                                             ((TextView) topView.findViewById(R.id.buttonGoing))
                                                     .setText(getContext().getResources().getText(
                                                             R.string.save_event));
                                             ((TextView) topView.findViewById(R.id.buttonGoing))
                                                     .setTextColor(getContext().getResources()
                                                                           .getColor(R.color
                                                                                             .main_green));

                                             eventdata.updateAttendeeStatus(userAccountId,
                                                                            EventAttendeesData.AttendStatus.CANCEL_ATTENDANCE);
                                             int others = eventdata.getOtherAttendeesGoing(userAccountId);
                                             setOthersGoingText(false, (TextView) topView.findViewById(R.id.textViewJoin), others);
                                         }
                                     }

                                     @Override
                                     public void onFailure(int errorCode, String message) {
                                         if (isActive()) {
                                             hideGoingProgress(topView);
                                             BasicErrorHandler.displayMessage(activity,
                                                                              errorCode,
                                                                              message);
                                         }
                                     }
                                 });

        setContentChanged();
    }

    /**
     * Replaces a post by id. It tries the given index first, then searches the list. When the
     * index is out of range, nothing happens, even if the post is elsewhere in the list.
     */
    public void refresh(final PostData item, final int position) {
        if (mData != null && mData.size() > position) {
            int index = position;
            if (!isItem(item, mData.get(index))) {
                index = getIndex(item);
            }
            if (index != -1) {
                mData.set(index, item);
                notifyDataSetChanged();
            }
        }
    }

    private int getIndex(final PostData item) {
        int index = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (isItem(item, mData.get(i))) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Null items, or empty ids on either side, never match.
     */
    private boolean isItem(final PostData item1, final PostData item2) {
        boolean result = false;
        if (item1 != null && item2 != null) {
            String postId1 = item1.getId();
            String postId2 = item2.getId();

            if (!ObjectUtil.isNullOrEmpty(postId1)
                    && !ObjectUtil.isNullOrEmpty(postId2)
                    && postId1.equals(postId2)) {
                result = true;
            }
        }

        return result;
    }

    public void setShowMoreRepliesOption(boolean option) {
        showMoreRepliesOption = option;
    }

    /**
     * Check if manager should continue to receive message callbacks.
     *
     * @return true if active else false
     */
    public boolean isActive() {
        // False when no host is set or every set host is inactive. Callbacks then skip all view
        // changes.
        return (gaBaseActivity != null && gaBaseActivity.isActive())
                || (gaBaseFragmentActivity != null && gaBaseFragmentActivity.isActive())
                || (gaBaseFragment != null && gaBaseFragment.isActive());
    }

    /**
     * Send GA event for Sponsored Post tab
     *
     * @param action Integer
     * @param itemID String
     */
    private void sendEventSponsoredPostTab(final int action, final String itemID) {
        // The screen name follows the forum view type and detail mode.
        AnalyticUtil analyticUtil = AnalyticUtil.getInstance();
        final String screenName = analyticUtil.getFeedScreenName(context, forumViewType, isDetail);
        analyticUtil.sendSponsoredPostTap(
                context,
                action,
                itemID,
                userAccountId,
                screenName);
    }

    public void setExceptionCallback(ISimpleTask exceptionCallback) {
        this.exceptionCallback = exceptionCallback;
    }

    private void raiseException() {
        // Nothing happens when no callback is set.
        if (exceptionCallback != null) {
            exceptionCallback.onTaskRequestResult(TaskNotification.Exception);
        }
    }

    public void setContentChanged() {
        // Only ever set to true here; the host reads it through hasContentChanged.
        contentChanged = true;
    }

    public boolean hasContentChanged() {
        return contentChanged;
    }

    public void setGoBack(boolean goBack) {
        this.goBack = goBack;
    }

    public void setGoBackData(boolean goBackData) {
        this.goBackData = goBackData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Host callbacks. This adapter calls onViewPreviousRepliesClicked and onReplyClicked, and
     * passes the listener to the author menu sheet.
     */
    public interface OnPostActionListener {

        void onViewPreviousRepliesClicked();

        void onPostDeleted(final int position);

        void onReplyDeleted();

        void onReplyClicked();
    }

    /**
     * Receives the post, its index, the forum view type, and whether a reply tap landed on a post
     * with no replies.
     */
    public interface PostDetailListener {
        void showDetail(final PostData postData,
                        final int position,
                        final int forumType,
                        final boolean isReplyClick);
    }

    /**
     * Pager for the welcome row, with one page per new neighbour showing their avatar, name and
     * "from" suburb. Page taps climb to the feed row to read the post index, then open the account
     * of the neighbour at this page's index.
     */
    class CustomPagerAdapter extends PagerAdapter {

        final List<WelcomeNewNeighboursData> neighboursList;
        private final Context mContext;

        public CustomPagerAdapter(Context context, List<WelcomeNewNeighboursData> neighboursList) {
            mContext = context;
            this.neighboursList = neighboursList;
        }

        @Override
        public Object instantiateItem(final ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(
                    R.layout.welcome_neughbours_layout, collection, false);

            // The list cannot be null here, since getCount returns zero pages for a null list.
            WelcomeNewNeighboursData neighbour = neighboursList.get(position);

            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
            TextView textName = (TextView) layout.findViewById(R.id.memberText);
            TextView textFrom = (TextView) layout.findViewById(R.id.memberAddress);

            Picasso.with(context).load(neighbour.getImage()).into(imageView);
            textName.setText(neighbour.getName());
            textFrom.setText("from " + neighbour.getFrom());

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The avatar sits five parents below the row root and the name six, matching
                    // how the page layout is nested inside the feed row.
                    int postPosition = Integer.valueOf(
                            ((TextView) ((LinearLayout) v.getParent()
                                    .getParent().getParent().getParent()
                                    .getParent()).findViewById(
                                    R.id.textIdPosition)).getText().toString());
                    final String accountId =
                            mData.get(postPosition).getWelcomeExtras()
                                    .getWelcomeAccounts()[position].getId();
                    intentAccountActivity(accountId);
                }
            });

            textName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int postPosition = Integer.valueOf(
                            ((TextView) ((LinearLayout) v.getParent()
                                    .getParent().getParent().getParent()
                                    .getParent().getParent()).findViewById(
                                    R.id.textIdPosition)).getText().toString());
                    final String accountId =
                            mData.get(postPosition).getWelcomeExtras()
                                    .getWelcomeAccounts()[position].getId();
                    intentAccountActivity(accountId);
                }
            });

            // The page is added to the pager's container and itself returned as the key, which
            // isViewFromObject compares by identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            final int size = neighboursList == null ? 0 : neighboursList.size();
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Cached child views of a feed row. A field stays null when the inflated layout lacks that
     * view, which is why the reset helpers null-check before use.
     */
    public class ViewHolder {
        public ImageView imageView;
        public View line;
        public View topLayout;
        private TextView textViewTitle;
        private ImageView imageClose;
        private TextView textViewTime;
        private TextView textViewText;
        private TextView textViewPersonName;
        private TextView latestReplyTextView;
        private View latestReplyLineView;
        private TextView textViewPersonOrganization;
        private View line2;
        private View offerLinearLayout;
        private View viewGroupLinearLayout;
        private View propertyHeaderLinearLayout;
        private TextView textViewPosition;
        private TextView textViewId;
        private TextView textViewTextFull;
        private TextView textViewPostInfo;
        private LinearLayout locationLayout;
        private TextView textLocation;

        private RelativeLayout welcomeLayout;
        private RelativeLayout layoutActions;
        private View dummySpinner = null;
        private View selectorView = null;
        private View dividerView = null;

        private TextView textViewReplies;
        private TextView viewPreviousReplies;
        private TextView textViewThankNumber;

        private TextView thankNoteTextView;
        private TextView textViewThank;
        private TextView textViewReply;
        private TextView textViewNoReplies, viewTermsConditionsTextView;

        private LinearLayout postTypeLayout;
        private LinearLayout postSubTypeLayout;
        private ImageView postSubTypeImageView;
        private TextView postSubTypeText;
        private ImageView postTypeImageView;
        private TextView postTypeText;

        private LinearLayout previousRepliesLayout;
        private RecyclerView imageGalleryRecyclerView;
        private TextView textViewViewGroup;
        private LinearLayout propertySaleLinearLayout;
        private ImageView poweredByImageView;
        private ImageView verifiedFlag;
        private View offerDateLinearLayout;
        private TextView offerDateTextView;
        public ViewPager viewpager;
        private CirclePageIndicator circleIndicator;
        private LinearLayout layoutAttachments;
        private TextView attachmentsText;
        private ImageView rightArrowImageView;
        private TextView viewAllSalesTextView;
        private TextView linkTextView;

        //Events
        private TextView textViewtEvenLocation;
        private TextView textEventJoin;
        private TextView textEventGoing;
        private TextView textEventNotGoing;
        private ImageView imageEventTickGoing;
        private TextView textEventTitle;
        private TextView textEventDate;
        private ImageView imageEventCover;
        private RelativeLayout eventLayout;
    }
}
