/*
 * Declares form posts that mute or unmute an account from posts, and a check of an item's flags.
 * The mute pair sends accountId as a field beside the caller's map.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.ReportItemData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostMuteService {
    @FormUrlEncoded
    @POST("/post/unmute-account")
    Call<Data> unmuteAccount(
            @Field(value = "accountId") String accountId,
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/post/mute-account")
    Call<Data> muteAccount(
            @Field(value = "accountId") String accountId,
            @FieldMap Map<String, String> fields
    );

    /**
     * The fixed query in the path always asks for is-reported and is-author-muted set to true,
     * while itemType and itemId fill the two path segments.
     */
    @FormUrlEncoded
    @POST("/get-entity-info/{itemType}/{itemId}?is-reported=true&is-author-muted=true")
    Call<ReportItemData> checkFlags(
            @Path("itemId") String itemId,
            @Path("itemType") String itemType,
            @Field(value = "version") String apiKey
    );
}
