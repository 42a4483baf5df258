/*
 * Declares one form POST that links a Facebook access token to the account, sending the apiKey
 * argument as the version field.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FacebookService {

    @FormUrlEncoded
    @POST("/account/connect-facebook")
    Call<Data> accountConnectFacebook(
            @Field("accessToken") String token,
            @Field("version") String apiKey);
}
