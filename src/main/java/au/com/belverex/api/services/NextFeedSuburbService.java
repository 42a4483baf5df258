/*
 * Declares one form POST that follows a caller-supplied feed URL, such as a next-page link, adding
 * the apiKey as the version field.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.GetFeedData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface NextFeedSuburbService {
    @FormUrlEncoded
    @POST
    Call<GetFeedData> getFeedSuburb(@Field(value = "version") String apiKey, @Url() String params);
}
