/*
 * Bundles what an account response carries: the account summary, extra account data, a user id,
 * and login, series and access tokens. Each getter returns the stored field, or null if it was
 * never filled.
 */
package au.com.belverex.api.data.account;

public class AccountData {
    private AccountBasicsData account;
    private AccountExtrasData accountExtras;
    private String loginToken;
    private String seriesToken;
    private String[] capabilities;
    private String userId;
    private String accessToken;

    public AccountBasicsData getAccount() {
        return account;
    }

    public AccountExtrasData getAccountExtras() {
        return accountExtras;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getSeriesToken() {
        return seriesToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
