/*
 * Carries an account summary as read from JSON, plus values derived and cached on the object. The
 * common-interest and distance labels are computed once and then served from cache fields. A
 * welcome counter lives in a lazily created nested object. The one-week welcome window is worked
 * out from dateJoined. Nested enums map JSON strings to onboarding and verification steps, and
 * LocationExtras holds city and state ids and names.
 */
package au.com.belverex.api.data.account;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.SuburbData;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.type.VerificationStatus;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.ViewUtil;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class AccountBasicsData {
    private String id;
    private String type;
    private boolean isAdmin;
    private boolean isLead;
    private boolean isStaffMember;
    private boolean isWelcomed;
    private String timezone;
    private int timezoneOffset;
    private String token;
    private String referralCode;
    private AvatarData avatar;
    private AvatarData logo;
    private String firstName;
    private String lastName;
    private String name;
    private String relation;
    private PostData.BusinessData businessData;
    private PostData.PostOrganizationData organisationData;
    private int gender;
    private String age;
    private String participantType;
    private SuburbData[] nearbySuburbs;
    private String suburbId;
    private String suburbName;
    private LocationExtras locationExtras;
    private ResidentSinceDate residentSinceDate;
    private String[] interestIds;
    private String email;
    private TimestampData dateJoined;
    private boolean isMuted;
    private RegistrationStep onboardingStep;
    private VerificationStep verificationStep;
    /**
     * Starts as UNVERIFIED; isVerified treats every status except VERIFIED as unverified.
     */
    private VerificationStatus verificationStatus = VerificationStatus.UNVERIFIED;
    private String formattedAddress;
    private String formattedAddressShort;
    private String stateAbbreviation;
    private AccountCountersData counters;
    /**
     * Cache for getInterestLabelCount: null means not yet computed, and an empty string means
     * computed with no shared interests.
     */
    private String commonInterest = null;
    /**
     * Cache for getDistanceWithin; a null or empty value makes the next call rebuild the label.
     */
    private String distanceWithin = null;
    private double distanceFromMe;
    /**
     * Used instead of comparing id arrays when getInterestLabelCount is told to use matching
     * interests.
     */
    private int matchingInterestsCount;
    private String[] dfpCampaigns;
    private boolean welcoming;

    public String getId() {
        return id;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isLead() {
        return isLead;
    }

    public boolean isStaffMember() {
        return isStaffMember;
    }

    public boolean isWelcomed() {
        return isWelcomed;
    }

    public void setWelcomed(boolean welcomed) {
        isWelcomed = welcomed;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSuburbId() {
        return suburbId;
    }

    public String getSuburbName() {
        return suburbName;
    }

    public RegistrationStep getOnboardingStep() {
        return onboardingStep;
    }

    /**
     * False only for the four steps listed below; a null step, INVITE_NEIGHBOURS or ICEBREAKER all
     * count as finished.
     */
    public boolean isdBasicRegistrationFinished() {
        if (onboardingStep == null)
            return true;

        switch (onboardingStep) {
            case ADDRESS_CONFIRMATION:
            case GET_STARTED:
            case INTRODUCE_YOURSELF:
            case VERIFY_NOW:
                return false;

            default:
                return true;
        }
    }

    public AvatarData getAvatar() {
        return avatar;
    }

    public AvatarData getLogo() {
        return logo;
    }

    public SuburbData[] getNearbySuburbs() {
        return nearbySuburbs;
    }

    public String[] getInterestIds() {
        return interestIds;
    }

    public String[] getDfpCampaigns() {
        return dfpCampaigns;
    }

    /**
     * Builds the label once and caches it, so later calls return the cached text whatever
     * arguments they pass; setCommonInterest(null) forces a rebuild.
     */
    public String getInterestLabelCount(Context context, String[] interestIdsOther, boolean useMatchingInterests) {
        if (commonInterest == null) {
            commonInterest = "";
            int counter = 0;
            // Matching mode takes the count from matchingInterestsCount and ignores
            // interestIdsOther.
            if (useMatchingInterests) {
                counter = matchingInterestsCount;
                if (counter > 0)
                    commonInterest =
                            context.getResources().getQuantityString(R.plurals.label_matching_interests, counter, counter);
            } else {
                // If either array is null the count stays 0 and the label stays empty.
                if (interestIds != null && interestIdsOther != null) {
                    // Counts this account's ids that appear in the other list: {a,b,c} against
                    // {b,c,d} gives 2 and the plural label for 2.
                    for (String interestId : interestIds)
                        for (String interestIdOther : interestIdsOther)
                            if (interestId.equals(interestIdOther)) {
                                counter++;
                                // Stops at the first match, so one of this account's ids counts
                                // once even if the other list repeats it, while an id repeated in
                                // this account's own list counts each time.
                                break;
                            }
                }

                // With no overlap the cached value is "", not null, so the next call does not
                // rebuild.
                if (counter > 0)
                    commonInterest =
                            context.getResources().getQuantityString(R.plurals.label_common_interests, counter, counter);
            }
        }

        return commonInterest;
    }

    public void setCommonInterest(String commonInterest) {
        this.commonInterest = commonInterest;
    }

    /**
     * Needs nearbySuburbs to be set, since a null array throws NullPointerException at length; ids
     * keep the suburbs' order.
     */
    public String[] getNearbySuburbIds() {
        String[] ids = new String[nearbySuburbs.length];
        for (int i = 0; i < nearbySuburbs.length; i++)
            ids[i] = nearbySuburbs[i].getId();

        return ids;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getFormattedAddressShort() {
        return formattedAddressShort;
    }

    public String getToken() {
        return token;
    }

    public boolean getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getType() {
        return type;
    }

    public PostData.BusinessData getBusinessData() {
        return businessData;
    }

    public PostData.PostOrganizationData getOrganisationData() {
        return organisationData;
    }

    public String getParticipantType() {
        return participantType;
    }

    public String getEmail() {
        return email;
    }

    public String getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public TimestampData getDateJoined() {
        return dateJoined;
    }

    public void setVerificationStatus(VerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public boolean isVerified() {
        return verificationStatus == VerificationStatus.VERIFIED;
    }

    public VerificationStep getVerificationStep() {
        return verificationStep;
    }

    public void setVerificationStep(VerificationStep verificationStep) {
        this.verificationStep = verificationStep;
    }

    public String getTimezone() {
        return timezone;
    }

    public LocationExtras getLocationExtras() {
        return locationExtras;
    }

    public ResidentSinceDate getResidentSinceDate() {
        return residentSinceDate;
    }

    /**
     * Reads 0 while no counters object exists, the same base increaseWelcomedCount starts from.
     */
    public int getWelcomedCount() {
        return counters != null ? counters.welcomes : 0;
    }

    /**
     * Creates the counters on first use and returns the count after incrementing, so a fresh
     * account returns 1.
     */
    public int increaseWelcomedCount() {
        if (counters == null)
            counters = new AccountCountersData();

        return ++counters.welcomes;
    }

    /**
     * Treats the offset as seconds: 36000 becomes 36000000 ms.
     */
    public int getTimezoneOffsetInMillis() {
        return timezoneOffset * 1000;
    }

    /**
     * While a cached label exists, both arguments are ignored.
     */
    public String getDistanceWithin(Context context, int matchingDistanceInKm) {
        if (ObjectUtil.isNullOrEmpty(distanceWithin)) {
            // A positive value replaces distanceFromMe and stays there after the call; 0 or less
            // keeps the stored distance.
            if (matchingDistanceInKm > 0)
                distanceFromMe = matchingDistanceInKm;
            distanceWithin = ViewUtil.getInstance().getDistanceLabel(context, distanceFromMe);
        }

        return distanceWithin;
    }

    public String getRelation() {
        return relation;
    }

    // visible during the first week after joining
    public boolean isWelcomeVisible() {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, so this holds until seven days past the join
        // second; a missing dateJoined gives false.
        return dateJoined != null
                && Calendar.getInstance().getTimeInMillis() < dateJoined.getTimeStamp() + 604800000L;
    }

    public boolean isWelcoming() {
        return welcoming;
    }

    public void setWelcoming(boolean welcoming) {
        this.welcoming = welcoming;
    }

    public enum RegistrationStep {
        @SerializedName("addressConfirmation")
        ADDRESS_CONFIRMATION,

        @SerializedName("getStarted")
        GET_STARTED,

        @SerializedName("introduceYourself")
        INTRODUCE_YOURSELF,

        @SerializedName("inviteNeighbours")
        INVITE_NEIGHBOURS,

        @SerializedName("icebreaker")
        ICEBREAKER,

        @SerializedName("verifyNow")
        VERIFY_NOW
    }

    public enum VerificationStep {
        @SerializedName("letterVerificationSentStep")
        LETTER_VERIFICATION_SENT
    }

    /**
     * Holds only the welcome count, changed through increaseWelcomedCount and read through
     * getWelcomedCount.
     */
    private class AccountCountersData {
        private int welcomes;
    }

    /**
     * Read-only ids and names for the account's city, city region, state and state region.
     */
    public class LocationExtras {
        private String cityId;
        private String cityName;
        private String cityRegionId;
        private String cityRegionName;
        private String stateId;
        private String stateName;
        private String stateRegionId;
        private String stateRegionName;

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public String getStateId() {
            return stateId;
        }

        public String getStateName() {
            return stateName;
        }

        public String getCityRegionId() {
            return cityRegionId;
        }

        public String getCityRegionName() {
            return cityRegionName;
        }

        public String getStateRegionId() {
            return stateRegionId;
        }

        public String getStateRegionName() {
            return stateRegionName;
        }
    }
}
