/*
 * Declares form POST calls for post replies: sending, loading and paging replies, blocking or
 * unblocking them, and favouring, thanking, editing and deleting single replies. Calls that act on
 * one reply send its id either as the replyId field or in the path, and calls taking a field map
 * carry no separate version field, unlike getReplies, deleteReply and editReply.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostReplyResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface PostReplyService {
    //Post Reply
    @FormUrlEncoded
    @POST("/post/reply")
    Call<PostReplyResponse> reply(@Field(value = "message") String message, @Field(value = "postId") String postId, @FieldMap Map<String, String> fields);

    // Get Reply Post
    @FormUrlEncoded
    @POST("/post/get-replies/{postId}")
    Call<GetFeedData> getReplies(@Field(value = "version") String apiKey, @Path(value = "postId") String postId);

    /**
     * Continues a reply list from a URL the caller supplies, such as a next-page link, with the
     * apiKey as the version field.
     */
    @FormUrlEncoded
    @POST
    Call<GetFeedData> getNextReplies(@Field(value = "version") String apiKey, @Url String params);

    // Disable Reply Post
    @FormUrlEncoded
    @POST("/post/block-replies")
    Call<Data> disableReplies(@Field(value = "postId") String postId, @FieldMap Map<String, String> fields);

    // Enable Reply Post
    @FormUrlEncoded
    @POST("/post/unblock-replies")
    Call<Data> enableReplies(@Field(value = "postId") String postId, @FieldMap Map<String, String> fields);

    //Set Favorite Reply
    @FormUrlEncoded
    @POST("/reply/favor")
    Call<Data> setFavouriteReply(@Field(value = "replyId") String postId,
                                 @FieldMap Map<String, String> fields);

    //Delete Reply
    @FormUrlEncoded
    @POST("/reply/{replyId}/delete")
    Call<Data> deleteReply(@Field(value = "version") String apiKey, @Path(value = "replyId") String id);

    //Edit Reply
    @FormUrlEncoded
    @POST("/reply/{replyId}/edit")
    Call<Data> editReply(@Field(value = "version") String apiKey, @Path(value = "replyId") String id,
                         @Field(value = "message") String message);

    //Remove Reply as Favorite
    @FormUrlEncoded
    @POST("/reply/unfavor")
    Call<Data> removeFavouriteReply(@Field(value = "replyId") String postId,
                                    @FieldMap Map<String, String> fields);

    /**
     * Sends the id under replyId, although the argument is named postId.
     */
    @FormUrlEncoded
    @POST("/reply/thank")
    Call<Data> thankReply(
            @Field(value = "replyId") String postId,
            @FieldMap Map<String, String> fields
    );

    /**
     * Reverses thankReply on the unthank path with the same fields.
     */
    @FormUrlEncoded
    @POST("/reply/unthank")
    Call<Data> unthankReply(
            @Field(value = "replyId") String postId,
            @FieldMap Map<String, String> fields
    );
}
