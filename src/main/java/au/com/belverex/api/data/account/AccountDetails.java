/*
 * Holds the full profile of one account alongside nested parts: about answers, privacy flags,
 * counters, relationships, pets and children. Name, email, phone and residence fields can be
 * edited in place. Verification and welcoming change only through one-way setters.
 * getVerificationStatus turns a missing status into UNVERIFIED on first read and keeps it.
 */
package au.com.belverex.api.data.account;

import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.TimestampData;
import au.com.belverex.type.VerificationStatus;
import au.com.belverex.utils.ObjectUtil;

import java.util.Calendar;

public class AccountDetails {
    private AvatarData avatar;
    private String id;
    private String type;
    private boolean isLead;
    private boolean isStaffMember;
    private boolean isWelcomed;
    private String firstName;
    private String lastName;
    private String name;
    private String relation;
    private String suburbId;
    private String suburbName;
    private String fullFormattedAddress;
    private String[] interestIds;
    private AccountRelationship[] newRelationships;
    private String residenceSince;
    private AccountBasicsData.VerificationStep verificationStep;
    private VerificationStatus verificationStatus;
    private String email;
    private String mobilePhoneNumber;
    private String fixedPhoneNumber;
    private TimestampData dateJoined;
    private AccountCounters counters;
    private AccountAbout about;
    private AccountPrivacy privacy;
    private AccountPet[] pets;
    private String addressChangeRequestPending;
    private AccountChild[] children;

    public AvatarData getAvatarData() {
        return avatar;
    }

    public AccountAbout getAbout() {
        return about;
    }

    public AccountPrivacy getAccountPrivacy() {
        return privacy;
    }

    public AccountCounters getAccountCounters() {
        return counters;
    }

    public AccountRelationship[] getAccountRelationships() {
        return newRelationships;
    }

    public AccountChild[] getAccountChildren() {
        return children;
    }

    public AccountPet[] getAccountPets() {
        return pets;
    }

    public String[] getInterestIds() {
        return interestIds;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null or empty arguments keep the current part, then name is rebuilt as first and last joined
     * by a space; with Ann Lee stored, setName("", "Smith") gives "Ann Smith". A part never set
     * appears as the text null, since String.format prints null that way.
     */
    public void setName(String firstName, String lastName) {
        if (!ObjectUtil.isNullOrEmpty(firstName))
            this.firstName = firstName;
        if (!ObjectUtil.isNullOrEmpty(lastName))
            this.lastName = lastName;

        name = String.format("%1$s %2$s", this.firstName, this.lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSuburbId() {
        return suburbId;
    }

    public String getSuburbName() {
        return suburbName;
    }

    public String getFullFormattedAddress() {
        return fullFormattedAddress;
    }

    public String getRelation() {
        return relation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFixedPhoneNumber() {
        return fixedPhoneNumber;
    }

    public void setFixedPhoneNumber(String fixedPhoneNumber) {
        this.fixedPhoneNumber = fixedPhoneNumber;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getAddressChangeRequestPending() {
        return addressChangeRequestPending;
    }

    /**
     * Replaces a null status with UNVERIFIED and stores it, so this never returns null and later
     * reads see the stored default.
     */
    public VerificationStatus getVerificationStatus() {
        if (verificationStatus == null)
            verificationStatus = VerificationStatus.UNVERIFIED;

        return verificationStatus;
    }

    public String getType() {
        return type;
    }

    /**
     * Takes no argument and always marks the account VERIFIED; nothing in this class moves it
     * back.
     */
    public void setVerificationStatus() {
        verificationStatus = VerificationStatus.VERIFIED;
    }

    public AccountBasicsData.VerificationStep getVerificationStep() {
        return verificationStep;
    }

    public String getResidenceSince() {
        return residenceSince;
    }

    public void setResidenceSince(String residenceSince) {
        this.residenceSince = residenceSince;
    }

    public TimestampData getDateJoined() {
        return dateJoined;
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

    /**
     * One-way: only ever sets the flag to true.
     */
    public void setWelcomed() {
        this.isWelcomed = true;
    }

    // visible during the first week after joining
    public boolean isWelcomeVisible() {
        // Seven days in milliseconds (7 × 86400000), measured from the join second; false when
        // dateJoined is missing. AccountBasicsData applies the same rule, so the two windows stay
        // in step only if both change together.
        return dateJoined != null
                && Calendar.getInstance().getTimeInMillis() < dateJoined.getTimeStamp() + 604800000L;
    }
}
