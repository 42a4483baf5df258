/*
 * Declares one form POST that sends the map's entries as log fields; Retrofit needs the map
 * non-null and free of null values.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LogService {
    @FormUrlEncoded
    @POST("/log/create")
    Call<Data> log(
            @FieldMap Map<String, String> logs
    );
}
