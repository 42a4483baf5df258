/*
 * Declares calls to list neighbours, either from a query map or from a next-page URL, and to
 * welcome one or all of them.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetNeighboursData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface NeighboursService {
    /**
     * encoded = true means map keys and values are sent as given, so the caller must encode them
     * first.
     */
    @GET("/account/get-neighbours-with-interests")
    Call<GetNeighboursData> getNeighbours(@QueryMap(encoded = true) Map<String, Object> params);

    @GET
    Call<GetNeighboursData> getNeighbours(@Url String url, @Query("version") String version);

    /**
     * The accessToken argument is sent as the version field and id fills the path.
     */
    @FormUrlEncoded
    @POST("/neighbours/{id}/welcome")
    Call<Data> welcomeNeighbours(@Field(value = "version") String accessToken,
                                 @Path(value = "id") String id);

    @FormUrlEncoded
    @POST("/neighbours/welcome-all")
    Call<Data> welcomeAllNeighbours(@Field(value = "version") String accessToken);
}
