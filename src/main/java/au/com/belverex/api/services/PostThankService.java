/*
 * Retrofit calls that list who thanked a post or a reply, and that add or remove a thank, all as
 * form-encoded POSTs. The thanker lists send a revision as the "version" field with the id in the
 * path, while thank and unthank send the id as a form field plus the map's entries.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostThankersData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostThankService {

  @FormUrlEncoded
  @POST("/post/{postId}/thankers")
  Call<PostThankersData> postThankers(@Field("version") String revision, @Path("postId") String postId);

  @FormUrlEncoded
  @POST("/reply/{postId}/thankers")
  Call<PostThankersData> replyThankers(@Field("version") String revision, @Path("postId") String postId);

  @FormUrlEncoded
  @POST("/post/thank")
  Call<Data> thank(@Field("postId") String postId, @FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/post/unthank")
  Call<Data> unthank(@Field("postId") String postId, @FieldMap Map<String,String> params);
}
