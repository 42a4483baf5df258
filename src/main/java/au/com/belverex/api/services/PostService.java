/*
 * Declares Retrofit calls that create, edit and fetch a single post, each sent as a form-encoded
 * POST. Edit and fetch put the post id into the URL path and send a revision as the "version" form
 * field.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.CreatePostData;
import au.com.belverex.api.data.SinglePostData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostService {

  @FormUrlEncoded
  @POST("/post/create")
  Call<CreatePostData> createPost(@FieldMap Map<String,Object> params);

  /**
   * The postId argument replaces {postId} in the path, and each map entry becomes one more form
   * field beside "version".
   */
  @FormUrlEncoded
  @POST("/post/{postId}/edit")
  Call<CreatePostData> editPost(@Field("version") String revision, @Path("postId") String postId, @FieldMap Map<String,Object> params);

  @FormUrlEncoded
  @POST("/post/{postId}")
  Call<SinglePostData> getPost(@Field("version") String revision, @Path("postId") String postId);
}
