/*
 * Declares the form POST calls that load each feed: suburb, nearby, favourites, own posts and the
 * local and all leads forums. Most feeds come in pairs, one with a category path segment and one
 * without it for all categories, and every method takes the same caller-built field map, which
 * carries any paging or version values.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.GetFeedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FeedSuburbService {
    @FormUrlEncoded
    @POST("/feed/suburb")
    Call<GetFeedData> getFeedSuburbAllCategories(@FieldMap Map<String, String> fields);

    /**
     * category fills one path segment and must not be null, as Retrofit throws on a null path
     * value; the all-categories form has no segment.
     */
    @FormUrlEncoded
    @POST("/feed/suburb/{category}")
    Call<GetFeedData> getFeedSuburb(@Path("category") String category, @FieldMap Map<String, String> fields);

    // Feeds
    @FormUrlEncoded
    @POST("/feed/nearby/{category}")
    Call<GetFeedData> getFeedSuburbNearby(@Path("category") String category, @FieldMap Map<String, String> fields);

    /**
     * Nearby counterpart of getFeedSuburbAllCategories, differing only in the path.
     */
    @FormUrlEncoded
    @POST("/feed/nearby")
    Call<GetFeedData> getFeedSuburbNearbyAllCategories(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/feed/my-favorites")
    Call<GetFeedData> getFeedSuburbFavouritesAllCategories(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/feed/outbox")
    Call<GetFeedData> getMyPostsAllCategories(@FieldMap Map<String, String> fields);

    /**
     * Local leads and all leads share one layout, differing only in the path segment after
     * leads-forum.
     */
    @FormUrlEncoded
    @POST("/feed/leads-forum/local-leads/{category}")
    Call<GetFeedData> getFeedLocalLeadsForum(@Path("category") String category, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/feed/leads-forum/local-leads")
    Call<GetFeedData> getFeedLocalLeadsForumAllCategories(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/feed/leads-forum/all-leads/{category}")
    Call<GetFeedData> getFeedAllLeadsForum(@Path("category") String category, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/feed/leads-forum/all-leads")
    Call<GetFeedData> getFeedAllLeadsForumAllCategories(@FieldMap Map<String, String> fields);
}
