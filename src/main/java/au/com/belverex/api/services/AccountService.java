/*
 * Declares the Retrofit endpoints for account data: lookup, per-account feeds and groups, and form
 * posts that save interests or profile changes. Each method returns an unexecuted Call that the
 * caller must enqueue or execute, and most reads send the apiKey argument as the version query
 * parameter.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.AccountDetailsResponse;
import au.com.belverex.api.data.EditAccountDetailsResponse;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.account.GroupsData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AccountService {
    @GET("/account/get-account-lookup-data")
    Call<AccountDetailsResponse> accountLookupData(@Query("accountId") String accountId, @Query("version") String apiKey,
                                                   @Query("processWelcomed") boolean processWelcomed, @Query("processMuted") boolean processMuted);

    /**
     * Both accountId and item fill path segments, so item picks which sub-resource is fetched; a
     * null pageSize is left out of the query, as Retrofit does for null query values.
     */
    @GET("/account/{accountId}/{item}")
    Call<GetFeedData> accountFeed(@Path("accountId") String accountId, @Path("item") String item, @Query("pageSize") Integer pageSize, @Query(value = "version") String apiKey);

    @FormUrlEncoded
    @POST("/account/save-interests")
    Call<EditAccountDetailsResponse> accountUpdateInterest(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/account/update-profile")
    Call<EditAccountDetailsResponse> accountUpdateProfile(@FieldMap Map<String, Object> params);

    @GET("/account/{accountId}/groups")
    Call<GroupsData> accountGroup(@Path("accountId") String accountId, @Query("version") String apiKey);

    /**
     * Takes a full or relative URL, such as a next-page link, in place of a fixed path, and
     * version is appended to it as a query.
     */
    @GET
    Call<GroupsData> accountNextGroup(@Url String url, @Query("version") String apiKey);
}
