/*
 * Mutable model of one feed post with its nested extras, thanks, favourites and attachments. Type
 * and origin scope are derived on demand: getItemType and getItemOriginScope compute from the raw
 * strings on first call and cache the result, and the origin scope also depends on account and on
 * isPostedAsGroup, which compares createdOnBehalfOf with extras. Thankers live in an array that
 * addThanker and removeThanker replace with a resized copy, while favoredBy is an ArrayList
 * created on first add. Nested non-static classes describe the extras, group, organisation,
 * business and offer payloads.
 */
package au.com.belverex.api.data;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.type.ImageSize;
import au.com.belverex.type.ItemOriginScope;
import au.com.belverex.type.ItemType;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;

public class PostData {

    private String id;

    private String accountId;
    private PostOnBehalfOfData createdOnBehalfOf;
    private AccountBasicsData account;
    private AvatarData avatar;
    private String subject;
    private String message;
    private String type;
    private String postType;
    private String postOriginScope;

    /**
     * Cache for getItemType; null means not yet computed, and setItemType writes it directly.
     */
    private ItemType itemType = null;
    /**
     * Cache for getItemOriginScope, filled on the first call.
     */
    private ItemOriginScope itemOriginScope;

    private String groupId;
    private String organization;


    private String[] categories;

    private TimestampData timestamp;

    private ThankerData[] thankers;
    private ThanksMetaData[] thanksMeta;

    private Attachments attachments;

    private ReplyData[] repliesMeta;

    private boolean isPinned;

    private CountersData counters;

    private ArrayList<String> favoredBy;

    private boolean noReplies;

    private PostExtrasData extras;

    private ReplyOnBehalfOf replyOnBehalfOf;

    private PostGeoLocationData geolocation;

    private WelcomeExtrasData welcomeExtras;

    private boolean isGroupMuted;

    private boolean isReported;

    public boolean isGroupMuted() {
        return isGroupMuted;
    }

    public void setGroupMuted(boolean groupMuted) {
        isGroupMuted = groupMuted;
    }

    public boolean isReported() { return isReported; }

    public void setReported(boolean reported) { isReported = reported; }

    public PostGeoLocationData getGeoLocation() { return geolocation; }

    public TimestampData getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(TimestampData timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getPostType() {
        return postType;
    }
    public void setPostType(String pt){
        this.postType = pt;
    }
    /**
     * Computes from postType and type only while the cache is null. Changing postType or type
     * afterwards, for example through setPostType, does not refresh the cached value.
     */
    public ItemType getItemType() {
        if (itemType == null) {
            itemType = ItemType.getType(postType, type);
        }
        return itemType;
    }
    /**
     * Returns postType, or type when postType is null or empty; the initial empty string is always
     * overwritten. Example: an empty postType with type set gives type.
     */
    public String getItemTypeValue() {
        String itemTypeValue = "";
        if (ObjectUtil.isNullOrEmpty(postType)) {
            itemTypeValue = type;
        } else {
            itemTypeValue = postType;
        }
        return itemTypeValue;
    }
    public void setItemType(ItemType t){
        this.itemType = t;
    }

    public String getPostOriginScope() {
        return postOriginScope;
    }
    /**
     * Same choice as getItemTypeValue: postOriginScope, or type when postOriginScope is null or empty.
     */
    public String getPostOriginScopeValue() {
        String scopeValue = "";
        if (ObjectUtil.isNullOrEmpty(postOriginScope)) {
            scopeValue = type;
        } else {
            scopeValue = postOriginScope;
        }
        return scopeValue;
    }
    /**
     * Because the result is cached, the account and isPostedAsGroup values used are those at the
     * first call; a later setAccount does not change what this returns.
     */
    public ItemOriginScope getItemOriginScope() {
        if (itemOriginScope == null) {
            itemOriginScope = ItemOriginScope.getType(postOriginScope, type, account, isPostedAsGroup());
        }
        return itemOriginScope;
    }

    public String getId() {
        return id;
    }
    public void setId(String id){
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }
    public void setAccountId(String id){
        this.accountId = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String[] getCategories() {
        return categories;
    }

    public ThanksMetaData[] getThanksMeta() {
        return thanksMeta;
    }
    public ThankerData[] getThankers(){return thankers;}

    public Attachments getAttachments() {
        return attachments;
    }
    /**
     * Returns the document list from attachments, or null both when there are no attachments and
     * when that list is empty, so callers need to check only for null.
     */
    public ArrayList<String> getAttachmentDocumentList() {
        ArrayList<String> documents = null;
        if (attachments != null) {
            documents = attachments.getDocuments();
            if (documents.isEmpty()) {
                documents = null;
            }
        }
        return documents;
    }
    /**
     * Builds a new list with one URL per attachment image at the requested size, in image order,
     * handling SMALL, MEDIUM and ORIGINAL. Returns null when attachments is null or the result is
     * empty. Example: two images with MEDIUM give the two medium URLs.
     */
    public ArrayList<String> getAttachmentImageUrls(ImageSize size) {
        ArrayList<String> imageUrls = null;

        if (attachments != null) {
            imageUrls = new ArrayList<>();

            for (ImageItem image : attachments.getImages()) {
                switch (size) {
                    case SMALL: {
                        imageUrls.add(image.getSmall());
                        break;
                    }
                    case MEDIUM: {
                        imageUrls.add(image.getMedium());
                        break;
                    }
                    case ORIGINAL: {
                        imageUrls.add(image.getOriginal());
                        break;
                    }
                }
            }

            if(imageUrls.isEmpty()){
                imageUrls = null;
            }
        }
        return imageUrls;
    }

    public PostOnBehalfOfData getCreatedOnBehalfOf() {
        return createdOnBehalfOf;
    }
    /**
     * True only when createdOnBehalfOf and extras are both present, extras has groupData, and the
     * posting group id is non-null and equal to groupData's id. Example: posting id g1 with
     * groupData id g1 gives true; a null groupData gives false.
     */
    public boolean isPostedAsGroup(){
        boolean onBehalfOfGroup = false;

        if(createdOnBehalfOf != null && extras != null){

            PostGroupData groupData = extras.getGroupData();
            String groupIdPosting = createdOnBehalfOf.getGroupId();

            if(groupData != null){
                onBehalfOfGroup = groupIdPosting != null && groupIdPosting.equals(groupData.getId());
            }
        }

        return onBehalfOfGroup;
    }

    /**
     * Replaces thankers with a copy one slot longer and puts a new ThankerData for accountId in
     * the last slot; a null array counts as length 0. Existing entries are not checked, so the
     * same id can be added twice. Example: two thankers become three, with the new one at index 2.
     */
    public void addThanker(String accountId) {

        int len = 0;

        if (thankers != null)
            len = thankers.length;

        ThankerData[] tempThankers = new ThankerData[len + 1];

        if (thankers != null)
            System.arraycopy(thankers, 0, tempThankers, 0, thankers.length);

        ThankerData thankerData = new ThankerData();
        // Written through the package-private field because ThankerData has no setter.
        thankerData.accountId = accountId;

        tempThankers[len] = thankerData;

        thankers = tempThankers;
    }

    /**
     * Leaves the array untouched when it is null or holds no matching id.
     */
    public void removeThanker(String accountId) {

        if(thankers == null)
            return;

        boolean found = false;
        for (ThankerData thanker : thankers) {
            if (thanker.accountId.equals(accountId))
                found = true;
        }

        if (!found)
            return;

        // When the only entry matches, the array becomes length zero rather than null, so
        // getThankAccountIds returns an empty list.
        if (thankers.length == 1) {
            thankers = new ThankerData[0];
            return;
        }

        // Assumes exactly one entry matches. A missing id returned above, and a second match
        // leaves a trailing null.
        ThankerData[] tempThankers = new ThankerData[thankers.length - 1];

        int p = 0;

        // Copies every non-matching entry in order. Example: removing b from [a, b, c] gives [a,
        // c], with p ending at 2.
        for(int i = 0; i < thankers.length; i++){
            if(!thankers[i].accountId.equals(accountId)){
                tempThankers[p] = thankers[i];
                p++;
            }
        }

        thankers = tempThankers;
    }

    public ReplyData[] getRepliesMeta() {
        return repliesMeta;
    }
    public void setRepliesMeta(ReplyData[] data){
        this.repliesMeta = data;
    }

    public CountersData getCounters() {
        return counters;
    }

    public ArrayList<String> getFavoredBy() { return favoredBy; }

    /**
     * A list that was never created counts as not favoured.
     */
    public boolean isFavoredBy(String id){
        if (favoredBy != null)
            return favoredBy.contains(id);
        else
            return false;
    }

    /**
     * Creates the list on first use and appends without a duplicate check, so calling twice with
     * the same id stores it twice.
     */
    public void setFavoredBy(String id){
        if (favoredBy == null)
            favoredBy = new ArrayList<>();
        favoredBy.add(id);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so an id added twice is still
     * present after one call.
     */
    public void removeFavoredBy(String id){ favoredBy.remove(id); }

    public boolean isNoReplies() {
        return noReplies;
    }

    public void setNoReplies(boolean noReplies) {
        this.noReplies = noReplies;
    }

    public PostExtrasData getExtras() {
        return extras;
    }

    public ReplyOnBehalfOf getReplyOnBehalfOf() {
        return replyOnBehalfOf;
    }

    public AccountBasicsData getAccount() {
        return account;
    }

    public void setAccount(AccountBasicsData account) {
        this.account = account;
    }

    /**
     * Always returns a new list, empty when thankers is null, with account ids in array order;
     * changing it does not affect this post.
     */
    public ArrayList<String> getThankAccountIds(){
        ArrayList<String> ids = new ArrayList<>();

        if (this.thankers == null)
            return ids;

        for(int i = 0; i < this.thankers.length; i++) {
            ids.add(this.thankers[i].getAccountId());
        }

        return ids;
    }

    public AvatarData getAvatar() {
        return avatar;
    }
    public void setAvatar(AvatarData avatar) {this.avatar = avatar;}

    public String getOrganization() {
        return organization;
    }
    public void setOrganization(String organization) {this.organization = organization;}

    public WelcomeExtrasData getWelcomeExtras() {
        return welcomeExtras;
    }

    /**
     * Checks extras, eventData and its type in turn and returns false at the first null; the
     * result is true only for the exact type string organisation_event.
     */
    public boolean isOrganisationEvent(){
        if(getExtras() == null)
            return false;

        if(getExtras().eventData == null)
            return false;

        if(getExtras().eventData.getType() == null)
            return false;

        return getExtras().eventData.getType().equals("organisation_event");
    }

    public class PostOnBehalfOfData {

        private String groupId;
        private String organisationId;

        public String getGroupId() {
            return groupId;
        }

        public String getOrganisationId() {
            return organisationId;
        }
    }

    public class PostExtrasData {
        /**
         * Package-private fields, so PostData methods such as isOrganisationEvent read eventData
         * directly.
         */
        PostGroupData groupData;
        PostOrganizationData organisationData;
        DomainPropertyData domainPropertyData;
        BusinessOfferData businessOfferData;
        PostEventData eventData;
        AdvertisementData advertisementData;
        NaboTeamData naboTeamData;

        public BusinessOfferData getBusinessOfferData() {
            return businessOfferData;
        }

        public PostGroupData getGroupData() {
            return groupData;
        }

        public PostOrganizationData getOrganisationData() { return organisationData; }

        public PostEventData getEventData() { return eventData; }

        public DomainPropertyData getDomainPropertyData() {
            return domainPropertyData;
        }

        public AdvertisementData getAdvertisementData() {
            return advertisementData;
        }

        public NaboTeamData getNaboTeamData() {
            return naboTeamData;
        }

        public void setDomainPropertyData(DomainPropertyData domainPropertyData) {
            this.domainPropertyData = domainPropertyData;
        }
    }

    public class PostGroupData {

        private String id;

        private String name;

        private String description;

        private AvatarData profilePhoto;

        private boolean isPublic;

        private String type;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public AvatarData getProfilePhoto() {
            return profilePhoto;
        }

        /**
         * Reads isPublic, which is false until a value is stored.
         */
        public boolean getIspublic() {
            return isPublic;
        }

        public String getType() {
            return type;
        }
    }

    public class ThankerData{
        String accountId;

        public String getAccountId() {
            return accountId;
        }
    }

    public class PostOrganizationData{

        private String id;

        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public class ThanksMetaData{

        private String accountId;
        private String name;
        private String type;

        public String getAccountId() {
            return accountId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    public class ReplyOnBehalfOf{

        private Group group;
        private NaboTeamData naboTeam;

        public Group getGroup() {
            return group;
        }

        public NaboTeamData getNaboTeam() {
            return naboTeam;
        }

        /**
         * The group as given on a reply made on behalf of a group; it is a separate type from
         * PostGroupData.
         */
        public class Group{
            private String id;
            private String name;
            private AvatarData profilePhoto;
            private String type;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public AvatarData getProfilePhoto() {
                return profilePhoto;
            }

            public String getType() {
                return type;
            }
        }
    }

    public class WelcomeExtrasData{

        private AccountBasicsData[] welcomeAccounts;

        public AccountBasicsData[] getWelcomeAccounts() {
            return welcomeAccounts;
        }
    }

    public class BusinessData{

        private String id;
        private String name;
        private String subcategory;
        private Logo logo;
        private String description;
        private String suburbName;
        private boolean isFollowing;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getSuburbName() {
            return suburbName;
        }

        public String getSubcategory() {
            return subcategory;
        }

        public Logo getLogo() {
            return logo;
        }

        public boolean isFollowing() {
            return isFollowing;
        }
    }

    /**
     * Stores the raw URLs. Each getter passes the stored value through ImageUtils.fixImageUrl on
     * every call and does not write the result back.
     */
    public class Logo{
        private String small;
        private String medium;

        public String getSmall() {
            return ImageUtils.fixImageUrl(small);
        }

        public String getMedium() {
            return ImageUtils.fixImageUrl(medium);
        }
    }

    public class BusinessOfferData{
        private TimestampData offerStartDate;
        private TimestampData offerEndDate;
        private String termsAndConditions;

        public TimestampData getOfferStartDate() {
            return offerStartDate;
        }

        public TimestampData getOfferEndDate() {
            return offerEndDate;
        }

        public String getTermsAndConditions() {
            return termsAndConditions;
        }
    }

    public class OrganisationData {

        private String name;
        private String description;
        private Logo logo;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Logo getLogo() {
            return logo;
        }
    }

}
