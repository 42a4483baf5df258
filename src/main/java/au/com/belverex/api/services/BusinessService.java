/*
 * Declares Retrofit calls for business pages: offers and feed listings, details, follow and
 * unfollow, a lookup by URL, and click tracking. Listings go out as GET with the apiKey argument
 * in the version query, while the details, follow, unfollow and tracking calls post it as a
 * version form field instead.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.BusinessDetailsResponse;
import au.com.belverex.api.data.BusinessResponse;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetFeedData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BusinessService {
    /**
     * The page argument is sent as the start query parameter; a null page is left out of the URL.
     */
    @GET("/business/{businessId}/offers")
    Call<GetFeedData> getBusinessOffers(
            @Path("businessId") String businessId,
            @Query(value = "version") String apiKey,
            @Query(value = "start") String page
    );

    @GET("/feed/business/{businessId}")
    Call<GetFeedData> getBusinessFeed(
            @Path("businessId") String businessId,
            @Query(value = "version") String apiKey,
            @Query(value = "start") String page
    );

    /**
     * Fetched with a form POST rather than GET, so the apiKey travels in the body while businessId
     * fills the path.
     */
    @FormUrlEncoded
    @POST("/business/{businessId}")
    Call<BusinessDetailsResponse> getBusinessDetails(
            @Field(value = "version") String apiKey,
            @Path("businessId") String businessId
    );

    @FormUrlEncoded
    @POST("/business/{businessId}/follow")
    Call<Data> followBusiness(
            @Field(value = "version") String apiKey,
            @Path("businessId") String businessId
    );

    @FormUrlEncoded
    @POST("/business/{businessId}/unfollow")
    Call<Data> unfollowBusiness(
            @Field(value = "version") String apiKey,
            @Path("businessId") String businessId
    );

    /**
     * The whole request URL, query included, comes from params, so the caller builds it.
     */
    @GET
    Call<BusinessResponse> getBusinessLookup(@Url String params);

    /**
     * Posts five form fields; the businessId argument goes out under the key businessID with that
     * capitalisation.
     */
    @FormUrlEncoded
    @POST("/business/tracking")
    Call<Data> businessTracking(@Field(value = "version") String apiKey, @Field("businessID") String businessId, @Field("businessName") String businessName,
                                @Field("clickOn") String clickOn, @Field("clickFrom") String clickFrom
    );
}
