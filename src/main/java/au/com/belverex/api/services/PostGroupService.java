/*
 * Declares mute and unmute form posts for a group, with groupId filling the path and the caller's
 * field map as the form body; Retrofit rejects a null map or null values in it when the call is
 * built.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostGroupService {
    @FormUrlEncoded
    @POST("/group/{groupId}/unmute")
    Call<Data> unmuteGroupPost(@Path(value = "groupId") String groupId, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/group/{groupId}/mute")
    Call<Data> muteGroupPost(@Path(value = "groupId") String groupId, @FieldMap Map<String, String> fields);
}
