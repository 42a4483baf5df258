/*
 * Declares one form POST that saves an avatar, sending the apiKey argument as the version field
 * alongside the entries of the caller's field map.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ImageUploadService {
    @FormUrlEncoded
    @POST("/photo/save-avatar")
    Call<Data> uploadAvatar(
            @Field(value = "version") String apiKey,
            @FieldMap Map<String, String> fields
    );
}
