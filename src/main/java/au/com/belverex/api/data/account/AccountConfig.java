/*
 * Holds account verification settings; the lockout date is in seconds and may be null.
 */
package au.com.belverex.api.data.account;

public class AccountConfig {
    private boolean verificationMandatory;
    private Long verificationLockoutDate = null;

    public Long getVerificationLockoutDate() {
        return verificationLockoutDate;
    }

    /**
     * Null gives 0; otherwise seconds become milliseconds, so 1000 gives 1000000.
     */
    public long getVerificationLockoutInMillis() {
        return verificationLockoutDate != null ? verificationLockoutDate * 1000 : 0;
    }

    public boolean isVerificationMandatory() {
        return verificationMandatory;
    }
}
