package au.com.belverex.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.OtherAccounts;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.item.AdItem;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.GenderType;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class that apply a View Holder design pattern
 * Our view contains refreshable AdView
 */
public class AdListAdapter {

  private final Context context;

  /**
   * Holds view holders waiting for ad data, keyed by holder hashCode. An entry is removed when its
   * row is rebound, the ad arrives or the request fails.
   */
  private SparseArray<AdViewHolder> pendingDataSparseArray = null;
  /**
   * Index is the ad slot (0 to 2). A null entry marks a slot not yet visited. A slot with no ad
   * unit id holds an item with no request pending and no ad.
   */
  private List<AdItem> adItemList;
  /**
   * One ad unit id per slot, in slot order.
   */
  private List<String> adItemUrlList;

  private String[] dfpCampaigns = null;
  private String accountType = null;

  private String age = null;

  private String gender = GenderType.NotSpecified.getValue();

  private String interests = null;

  private final int viewIntervalIndex = 5;

  AdListAdapter(Context context, AccountBasicsData accountBasics) {
    this.context = context;

    // Initialise object
    initialise();
    initialiseTargetValues(accountBasics);
  }

  private void initialise() {
    pendingDataSparseArray = new SparseArray<>();

    adItemList = new ArrayList<>();
    adItemUrlList = new ArrayList<>();

    adItemUrlList.add(context.getString(R.string.native_ad_unit_id_one));
    adItemUrlList.add(context.getString(R.string.native_ad_unit_id_two));
    adItemUrlList.add(context.getString(R.string.native_ad_unit_id_three));

  }

  private void initialiseTargetValues(AccountBasicsData accountBasics) {

    // This local shadows the field. The field is set only in initialiseTargetValueAccountType, and
    // with no account basics only the other accounts are counted.
    String accountType = null;
    if (accountBasics != null) {
      age = accountBasics.getAge();
      gender = GenderType.getValue(accountBasics.getGender());

      dfpCampaigns = accountBasics.getDfpCampaigns();
      accountType = accountBasics.getType();

      initialiseTargetValueInterests(accountBasics.getInterestIds());
    }
    initialiseTargetValueAccountType(accountType);

  }

  private void initialiseTargetValueAccountType(String accountType) {
    StringBuilder accountTypes = new StringBuilder();
    List<OtherAccounts> otherAccountList = Preferences.getOtherAccountList(context);

    if (!ObjectUtil.isNullOrEmpty(accountType)) {
      accountTypes.append(accountType).append(",");
    }
    if (otherAccountList != null) {
      for (int counter = 0; counter < otherAccountList.size(); counter++) {
        // Reuses the parameter variable for each other account's type.
        accountType = otherAccountList.get(counter).getType();
        // Only admin and business accounts of the other accounts are targeted
        if ((!ObjectUtil.isNullOrEmpty(accountType)) &&
          (accountType.equals("admin") ||
            accountType.equals("business"))) {
          accountTypes.append(accountType).append(",");
        }
      }
    }

    // Drops the trailing comma, e.g. "a,admin," becomes "a,admin". If nothing was appended, the
    // field stays null.
    int valueLength = accountTypes.length();
    if (valueLength > 0) {
      this.accountType = accountTypes.substring(0, valueLength - 1);
    }
  }

  private void initialiseTargetValueInterests(String[] interestIds) {

    // Send interest ids comma separated
    StringBuilder commaSeparatedInterestNames = new StringBuilder();
    if (interestIds != null) {
      for (int counter = 0; counter < interestIds.length; counter++) {
        commaSeparatedInterestNames.append(interestIds[counter]).append(",");
      }
    }

    int valueLength = commaSeparatedInterestNames.length();
    if (valueLength > 0) {
      // Ids {"3","7"} become "3,7". A null or empty array leaves interests null.
      this.interests = commaSeparatedInterestNames.substring(0, valueLength - 1);
    }
  }

  /**
   * Number of ad slots for a data set. More than 14 rows gives 3, fewer than 5 gives 1 (including
   * 0), otherwise rows/5. For example, 12 gives 2 and 15 gives 3.
   */
  int getCount(int dataSetCount) {
    final int itemViewInterval = 5;
    final int groupCount = 3;
    int viewOffset = 14;
    int returnValue = 0;

    if (dataSetCount > viewOffset) {
      returnValue = groupCount;
    }
    else if (dataSetCount < itemViewInterval) {
      returnValue = 1;
    }
    else {
      returnValue = (dataSetCount / itemViewInterval);
    }
    return returnValue;
  }

  int getViewIntervalIndex() {
    return viewIntervalIndex; //get5th view to be ads view
  }

  boolean isAdViewItem(int listViewItemPosition, int countLoadingView) {

    // Rows 4, 9 and 14 are the 5th, 10th and 15th rows. With fewer than 5 loading views, the row
    // at index countLoadingView is also an ad, e.g. 3 gives row 3.
    boolean isAdViewItem = (listViewItemPosition == 4 || listViewItemPosition == 9 || listViewItemPosition == 14);

    if (!isAdViewItem && countLoadingView < getViewIntervalIndex()) {
      isAdViewItem = (listViewItemPosition == countLoadingView);
    }
    return isAdViewItem;
  }

  private int getItemPosition(int listViewItemPosition) {

    // Maps a row to slot (row/5) mod 3. Rows 4, 9 and 14 give 0, 1 and 2. Row 19 wraps to 0 and
    // row 3 gives 0.
    return ((listViewItemPosition / viewIntervalIndex) % 3);
  }

  /**
   * True means the slot already has an entry, so no new request is made.
   */
  private boolean isRequestRequired(int itemPosition) {
    // An ad item already exists for this position
    return itemPosition < adItemList.size() && adItemList.get(itemPosition) != null;
  }

  private String getItemAdUrl(int itemPosition) {
    return (itemPosition < adItemUrlList.size()) ? adItemUrlList.get(itemPosition) : null;
  }

  private AdItem getItem(int itemPosition) {
    // Reaching this method is only possible from Ads views in listview
    // When an Ads is ready to be downloaded or received from Google SDK.
    return (itemPosition < adItemList.size()) ? adItemList.get(itemPosition) : null;
  }

  /**
   * Optimised view controls in this listview
   * Adopted the (View Holder) pattern
   */
  public synchronized View getView(ViewGroup parent, View convertView, int listViewItemPosition) {

    AdViewHolder adViewHolder = null;
    View adView = convertView;    // May be null when listview is not ready yet.
    Object object = null;
    int objectHashCode;

    // A recycled row's holder is removed from the pending list first. Otherwise a late ad would be
    // bound to a row that now shows another position.
    if (convertView != null) {

      object = convertView.getTag(); //override target view with new object holder
      if (object instanceof AdViewHolder) {
        adViewHolder = (AdViewHolder) object;
        objectHashCode = adViewHolder.hashCode();
        pendingDataSparseArray.remove(objectHashCode);
      }
    }

    // Inflates when there is no convertView or its tag is not an AdViewHolder.
    if (adViewHolder == null) {
      adView = LayoutInflater.from(context).inflate(R.layout.list_item_ad, parent, false);
      adViewHolder = new AdViewHolder(adView);
      adView.setTag(adViewHolder);
    }

    loadViewData(adViewHolder, listViewItemPosition);
    return adView;
  }

  /**
   * First section is for position that request for ads has been
   * completed already on a call before this.
   * Second section is for position that a flagged Ad Item is shown
   * meaning Ad data will be downloaded soon. Which also mean the ad view
   * is added in this list early as they needed to be displayed instantly
   * next item is loaded.
   * Third section is for the position where a new ad request will have
   * to be made because there's no existing Ad object contained in this class.
   * This happen when new data set is already prepared including ad view items
   * we need.
   *
   * @param adViewHolder   is contains common views that needs to be loaded ads data
   * @param adListPosition is index position determined after splitting AdListView to
   *                       item only.
   */
  private synchronized void loadViewData(AdViewHolder adViewHolder, int adListPosition) {

    int adItemPosition = getItemPosition(adListPosition);
    adViewHolder.slotPosition = adItemPosition;


    if (isRequestRequired(adItemPosition)) {

      // Get existing Ads data object from visited position
      AdItem adItem = getItem(adItemPosition);

      // An item for a slot with no unit id or a finished request with no ad both hide the view. The entry
      // stays, so the slot is never requested again.
      if (adItem != null && (adItem.isRequestPending() || adItem.getNativeContentAd() != null)) {

        // There is an already existing AdItem object at visited position
        // means their is either data or a Ad request is pending for this position
        // and can be loaded now

        if (adItem.isRequestPending()) {

          // Keep the view until the pending ad data arrives
          int viewHashCode = adViewHolder.hashCode();
          // SparseArray.append behaves like put when the key is not the largest, so the same
          // holder key replaces its entry.
          pendingDataSparseArray.append(viewHashCode, adViewHolder);
          adViewHolder.hideAdView();

          //There is no data received from google yet, pending request is being done.
          //Bind nothing on views
        }
        else {
          // Assign loaded Ad data into this view holder
          adViewHolder.bindData(adItem);
          adViewHolder.showAdView();
        }

      }
      else {

        // No ad data is available for this position
        adViewHolder.hideAdView();

      }
    }
    else {

      int viewHashCode = adViewHolder.hashCode();

      // Registered before the request so receivedAdData can find the holder by its hashCode.
      pendingDataSparseArray.append(viewHashCode, adViewHolder);
      String adUrl = getItemAdUrl(adItemPosition);

      // Stays hidden until receivedAdData shows it. If the ad never arrives, nothing is shown.
      adViewHolder.hideAdView();
      while (adItemList.size() <= adItemPosition) {
        adItemList.add(null);
      }
      if (!ObjectUtil.isNullOrEmpty(adUrl)) {

        // The item is added before the request, so a later visit to this slot takes the pending
        // branch instead of requesting again.
        AdItem item = new AdItem(true);
        adItemList.set(adItemPosition, item); // Insert new data at visited position (same position)
        requestAdData(adUrl, adItemPosition, viewHashCode);
      }
      else {
        // Insert an item with no request pending into collection
        adItemList.set(adItemPosition, new AdItem(false));
      }
    }
  }

  private synchronized void requestAdData(String adUrl, final int adItemPosition, final int viewHashCode) {
    //method to request for new ads data caller method also flag the var
    //to avoid re-request of ads data
      /*
      * offline ad: In this scenario we show nothing in-view unless our app successfully loads and displays an ad.
      * */

    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, adUrl);
    adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
      @Override
      public void onContentAdLoaded(NativeContentAd contentAd) {
        receivedAdData(contentAd, adItemPosition, viewHashCode);
      }
    });

    adLoaderBuilder.withAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {

        // On failure the pending flag is cleared but the item stays, so this slot remains hidden
        // with no retry.
        requestAdFailed(adItemPosition, viewHashCode);
      }
    });

    // Start sending the request
    PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
    addTargeting(builder);
    PublisherAdRequest request = builder.build();
    AdLoader adLoader = adLoaderBuilder.build();
    adLoader.loadAd(request);
  }

  private synchronized void requestAdFailed(int itemPosition, int viewHashCode) {

    AdItem adItem = getItem(itemPosition);

    if (adItem != null) {
      adItem.setRequestPending(false);
    }

    pendingDataSparseArray.remove(viewHashCode);
  }

  private synchronized void receivedAdData(NativeContentAd nativeContentAd, int adItemPosition,
                                           int viewHashCode) {

    AdItem adItem = getItem(adItemPosition);


    if (adItem != null) {
      adItem.setRequestPending(false);
      adItem.setNativeContentAd(nativeContentAd);
    }

    // Serves every holder still waiting on this slot. getView removes rebound holders.
    for (int index = pendingDataSparseArray.size() - 1; index >= 0; index--) {
      AdViewHolder adViewHolder = pendingDataSparseArray.valueAt(index);
      if (adViewHolder != null && adViewHolder.slotPosition == adItemPosition) {
        pendingDataSparseArray.removeAt(index);
        adViewHolder.bindData(adItem);
        adViewHolder.showAdView();
      }
    }
  }

  private class AdViewHolder {

    final ImageView avatarImageView;
    final TextView infoTextView;
    final NativeContentAdView nativeContentAdView;
    int slotPosition = -1;


    AdViewHolder(View contentView) {
      // Caches & associate the (layout's) views
      // Contain views that shows Google licensed ads data
      avatarImageView = (ImageView) contentView.findViewById(R.id.imageView_avatar);
      infoTextView = (TextView) contentView.findViewById(R.id.textView_info);


      // The root of list_item_ad must be a NativeContentAdView, or this cast throws.
      nativeContentAdView = (NativeContentAdView) contentView;

      // Make views are assigned to google advert view
      nativeContentAdView.setAdvertiserView(contentView);

    }

    void bindData(AdItem adItem) {

      NativeContentAd contentAd = adItem.getNativeContentAd();
      nativeContentAdView.setNativeAd(contentAd); // Assign impression counting to ad view
      List<NativeAd.Image> imageUrlList = contentAd.getImages();
      CharSequence adBody = contentAd.getBody();
      // The impression is recorded once per AdItem. Clearing the flag keeps rebinding from
      // recording it again.
      if (adItem.isImpressionView()) {
        contentAd.recordImpression(null);
        adItem.setImpressionView(false);

      }
      setAvatar(imageUrlList);
      setInfo(adBody);


    }

    void setAvatar(List<NativeAd.Image> images) {

      Bitmap bitmap = null;
      if ((images != null) && (!images.isEmpty())) {
        // Only the first image is used, with rounded corners. With no image the bitmap is null,
        // which clears an avatar left on a recycled row.
        bitmap = ImageUtils.getRoundedCornerBitmap(images.get(0).getDrawable());
      }
      this.avatarImageView.setImageBitmap(bitmap);
    }

    void setInfo(CharSequence sequence) {
      if (sequence != null && sequence.length() > 0) {
        Resources resources = context.getResources();
        String sponsoredLabel = context.getString(R.string.label_sponsored);
        String bullet = context.getString(R.string.label_bullet);

        String info = String.format("%1$s %2$s %3$s", sponsoredLabel, bullet, sequence.toString());
        CompatUtil compatUtil = CompatUtil.getInstance();
        int color = compatUtil.getColor(resources, R.color.text_list_item_header);

        // Covers the label, a space and the bullet, e.g. a 9-char label and 1-char bullet give 11.
        // The space before the body is left unstyled.
        int spanLength = sponsoredLabel.length() + bullet.length() + 1;
        SpannableString spannable = new SpannableString(info);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spanLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.infoTextView.setText(spannable);
      }
      else {
        this.infoTextView.setText(null);
      }
    }

    void hideAdView() {

      ViewGroup.LayoutParams layoutParams = nativeContentAdView.getLayoutParams();
      // Sets height to 1 and GONE together so the row collapses in the list. showAdView restores
      // WRAP_CONTENT.
      layoutParams.height = 1;
      nativeContentAdView.setLayoutParams(layoutParams);
      nativeContentAdView.setVisibility(View.GONE);
    }

    void showAdView() {

      ViewGroup.LayoutParams layoutParams = nativeContentAdView.getLayoutParams();
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      nativeContentAdView.setLayoutParams(layoutParams);
      nativeContentAdView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Empty or null values are left out. Each campaign name becomes its own key with the value
   * "true".
   */
  private void addTargeting(PublisherAdRequest.Builder builder) {

    int counter;
    if (!ObjectUtil.isNullOrEmpty(accountType)) {
      builder.addCustomTargeting("account-types", accountType);
    }

    if (!ObjectUtil.isNullOrEmpty(age)) {
      builder.addCustomTargeting("age-group", age);
    }
    if (!ObjectUtil.isNullOrEmpty(gender)) {
      builder.addCustomTargeting("gender", gender);
    }
    if (!ObjectUtil.isNullOrEmpty(interests)) {
      builder.addCustomTargeting("interests", interests);
    }

    if (dfpCampaigns != null) {

      for (counter = 0; counter < dfpCampaigns.length; ++counter) {
        builder.addCustomTargeting(dfpCampaigns[counter], "true");
      }
    }
  }

}
