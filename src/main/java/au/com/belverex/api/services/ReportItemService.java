/*
 * Single Retrofit call that posts a moderation report whose form fields come entirely from the
 * given map.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ReportItemService {

  @FormUrlEncoded
  @POST("/moderation/report")
  Call<Data> reportMessage(@FieldMap Map<String,String> params);
}
