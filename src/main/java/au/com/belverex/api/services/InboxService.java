/*
 * Declares form POST calls for private messages: inbox and archive listings, replies, archiving,
 * single threads, next pages and recipient lookup. Most calls add a caller-built field map to the
 * request, and because both listings return GetInboxData, getNextPage can continue either list
 * from a URL the caller supplies.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetInboxData;
import au.com.belverex.api.data.GetPossibleMessageRecipientsData;
import au.com.belverex.api.data.MessageThreadData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface InboxService {
    @FormUrlEncoded
    @POST("/conversations/inbox")
    Call<GetInboxData> getInbox(
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/conversations/archive")
    Call<GetInboxData> getArchive(
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/conversation/create")
    Call<Data> replyMessage(
            @FieldMap Map<String, String> fields
    );

    /**
     * The status boolean is sent in its string form, true or false, next to conversationId.
     */
    @FormUrlEncoded
    @POST("/conversation/archive")
    Call<Data> archiveConversation(
            @Field(value = "conversationId") String conversationId,
            @Field(value = "status") boolean status,
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/conversation/thread")
    Call<MessageThreadData> messageThread(
            @Field("conversationId") String conversationId,
            @FieldMap Map<String, String> fields
    );

    /**
     * The URL comes from the caller, while the apiKey is added as the version form field.
     */
    @FormUrlEncoded
    @POST
    Call<GetInboxData> getNextPage(
            @Field(value = "version") String apiKey,
            @Url String params
    );

    /**
     * The search text goes in the query string even though the method posts a form body.
     */
    @FormUrlEncoded
    @POST("/account/private-message-account-lookup")
    Call<GetPossibleMessageRecipientsData> getPossibleRecipients(
            @Field(value = "version") String apiKey,
            @Query("query") String query
    );
}
