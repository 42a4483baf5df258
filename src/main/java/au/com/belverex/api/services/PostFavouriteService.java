/*
 * Declares the paired favor and unfavor form posts for a post. Both send postId as its own field
 * next to the entries of the caller's field map.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PostFavouriteService {
    //Set Favorite
    @FormUrlEncoded
    @POST("/post/favor")
    Call<Data> setFavourite(@Field(value = "postId") String postId,
                            @FieldMap Map<String, String> fields);

    //Remove Favorite
    @FormUrlEncoded
    @POST("/post/unfavor")
    Call<Data> removeFavourite(@Field(value = "postId") String postId,
                               @FieldMap Map<String, String> fields);
}
