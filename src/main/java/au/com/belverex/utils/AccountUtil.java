package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.AccountConfig;
import au.com.belverex.storage.Preferences;

/**
 * Shared stateless helper reached through getInstance; the instance is created on first call.
 */
public class AccountUtil {

    private static AccountUtil instance;

    private AccountUtil() {
    }

    public static AccountUtil getInstance() {
        if (null == instance) {
            instance = new AccountUtil();
        }
        return instance;
    }

    /**
     * Check if user is logged in
     *
     * @param context to from where method is called
     * @return true if auth token is valid and both access token and account id are not null or empty. false otherwise
     */
    public boolean isUserLoggedIn(Context context) {
        String token = Preferences.getAccessToken(context);
        AccountBasicsData user = Preferences.getUserAccount(context);
        String userId = user != null ? user.getId() : null;
        // All three must hold: a stored account whose id is null or empty counts as logged out
        // even with a valid token.
        return Preferences.isAuthTokenValid(context) && !ObjectUtil.isNullOrEmpty(token) && !ObjectUtil.isNullOrEmpty(userId);
    }

    public boolean hasUserCompletedRegistration(AccountBasicsData user) {
        return user != null && user.isdBasicRegistrationFinished();
    }

    public boolean hasConstrainOnAccount(PostData post) {
        AccountBasicsData user = post.getAccount();
        // A post with no account counts as constrained, the same as an account with a missing
        // type.
        return user == null || hasConstrainOnAccount(user.getType());
    }

    public boolean hasConstrainOnAccount(String type) {
        // Null or empty type counts as constrained. Matching is exact and case-sensitive.
        return ObjectUtil.isNullOrEmpty(type) || type.equals("admin") || type.equals("business") || type.equals("organisation");
    }

    public boolean hasConstrainOnPost(PostData post) {
        AccountBasicsData user = post.getAccount();
        String type = user == null ? null : user.getType();
        // Narrower than hasConstrainOnAccount: only a missing type or "admin" constrains a post;
        // "business" and "organisation" do not.
        return ObjectUtil.isNullOrEmpty(type) || type.equals("admin");
    }

    public boolean isLead(AccountBasicsData user) {
        return user != null && user.isLead();
    }

    /**
     * Do we need to show warning for account verification
     *
     * @param context to read the account config
     * @param account to check if user is verified
     * @return true if we need to show warning and request verification
     */
    public boolean isVerifyRequired(Context context, AccountBasicsData account) {
        // account must not be null. A verified account never needs the warning.
        if (!account.isVerified()) {
            AccountConfig accountConfig = Preferences.getAccountConfig(context);
            if (accountConfig != null) {
                // The mandatory flag takes precedence over any lockout time.
                if (accountConfig.isVerificationMandatory()) {
                    return true;
                }
                long endDate = accountConfig.getVerificationLockoutInMillis();
                // A lockout value of zero or less means no lockout. Otherwise verification is
                // required only once the end time is at or before now.
                if (endDate > 0) {
                    long now = DateUtil.getInstance().getDateInMillis();
                    long end = DateUtil.getInstance().getTimestampDate(endDate);
                    return end <= now;
                }
            }
        }
        // Reached when the account is verified, no config is stored, or there is no lockout.
        return false;
    }
}
