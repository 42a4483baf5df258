/*
 * Declares login through a form POST of the caller's parameters, plus token refresh and postcard
 * verification requests.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.LoginDataOAuth;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginService {
    @FormUrlEncoded
    @POST("/api-login")
    Call<LoginDataOAuth> loginOAuth(
            @FieldMap Map<String, String> params
    );

    /**
     * Not form-encoded, so the string argument becomes the raw body through the configured
     * converter.
     */
    @POST("/postcard/send-for-verification")
    Call<Data> sendVerification(@Body String emptyString);

    @POST("/api-refresh-token")
    Call<LoginDataOAuth> refreshToken(@Body String emptyString);
}
