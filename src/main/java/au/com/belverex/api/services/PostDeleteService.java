/*
 * Declares one form POST that deletes the post named by postId in the path, with the apiKey sent
 * as the version field.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostDeleteService {
    @FormUrlEncoded
    @POST("/post/{postId}/delete")
    Call<Data> deletePost(@Field(value = "version") String apiKey, @Path("postId") String postId);
}
