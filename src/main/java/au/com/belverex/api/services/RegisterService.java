/*
 * Retrofit calls for registration and password recovery, each a form-encoded POST. forgotPassword
 * sends only the email, while every other call builds its fields entirely from the given map. The
 * two registration variants return LoginData and the others return the generic Data result.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.account.LoginData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RegisterService {

  @FormUrlEncoded
  @POST("/account/forgot-password")
  Call<Data> forgotPassword(@Field("email") String email);

  @FormUrlEncoded
  @POST("/register-confirm-address")
  Call<LoginData> registerConfirmAddress(@FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/register-with-no-address")
  Call<LoginData> registerWithNoAddress(@FieldMap Map<String, String> params);

  @FormUrlEncoded
  @POST("/register-introduce")
  Call<Data> registerIntroduce(@FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/skip-onboarding-step")
  Call<Data> registerSkipVerifyAddress(@FieldMap Map<String,String> params);
}
