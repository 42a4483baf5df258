/*
 * Declares Retrofit calls for groups: popular groups paged by start and pageSize, the caller's own
 * groups with a next-page URL form, and creating a group post.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.CreatePostData;
import au.com.belverex.api.data.account.GroupsData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface GroupsService {
    @GET("/groups/popular")
    Call<GroupsData> localGroup(@Query(value = "start") int page, @Query(value = "pageSize") int pageSize, @Query(value = "version") String apiKey);

    @FormUrlEncoded
    @POST("/group/my-groups")
    Call<GroupsData> myGroups(@FieldMap Map<String, String> params);

    @GET
    Call<GroupsData> myGroupsNextPage(@Url String url, @Query(value = "version") String apiKey);

    /**
     * Mixes an explicit version field with a FieldMap of objects; each map value is turned into a
     * string by the configured converter, by default its toString form.
     */
    @FormUrlEncoded
    @POST("/group/post/create")
    Call<CreatePostData> createGroupPost(@Field(value = "version") String apiKey, @FieldMap Map<String, Object> params);
}
