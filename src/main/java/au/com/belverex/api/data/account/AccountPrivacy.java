/*
 * Stores privacy choices as int flags where exactly 1 means enabled and any other value, including
 * 0 or 2, reads as disabled. Where a setter exists it writes 1 or 0, so a boolean written and read
 * back keeps its value.
 */
package au.com.belverex.api.data.account;

public class AccountPrivacy {
    private int shareLastName;
    private int publicEmail;
    private int homePhoneSharing;
    private int mobileSharing;
    private int profileSharing;
    private int shareStreetNumber;

    public boolean isHomePhoneSharing() {
        return homePhoneSharing == 1;
    }

    public void setHomePhoneSharing(boolean homePhoneSharing) {
        this.homePhoneSharing = homePhoneSharing ? 1 : 0;
    }

    public boolean isMobileSharing() {
        return mobileSharing == 1;
    }

    public void setMobileSharing(boolean mobileSharing) {
        this.mobileSharing = mobileSharing ? 1 : 0;
    }

    public boolean isProfileSharing() {
        return profileSharing == 1;
    }

    public boolean isPublicEmail() {
        return publicEmail == 1;
    }

    public void setPublicEmail(boolean publicEmail) {
        this.publicEmail = publicEmail ? 1 : 0;
    }

    public boolean isShareLastName() {
        return shareLastName == 1;
    }

    public boolean isShareStreetNumber() {
        return shareStreetNumber == 1;
    }
}
