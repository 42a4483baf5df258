/*
 * Retrofit calls that drive account verification through location, phone lookup, landline request
 * and code checks, each a form-encoded POST. Explicit arguments become named form fields and the
 * map supplies the rest; Retrofit appends map entries rather than replacing fields, so a map key
 * equal to an explicit field name sends that field twice.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.CallVerificationData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GeolocationVerificationData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VerificationService {

  @FormUrlEncoded
  @POST("/account/geolocation-verification")
  Call<GeolocationVerificationData> geolocationVerify(@Field("lat") double lat, @Field("lon") double lon,
                                                      @FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/account/phone-lookup")
  Call<CallVerificationData> callVerify(@FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/account/landline-verification-request")
  Call<Data> callHome(@FieldMap Map<String,String> params);

  @FormUrlEncoded
  @POST("/account/verification")
  Call<Data> verify(@Field("verificationCode") String code, @FieldMap Map<String,String> params);
}
