/*
 * Declares one GET that passes the search text as query and returns address matches.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.LookupAddressData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LookupAddressService {
    @GET("/rightAddress.php")
    Call<LookupAddressData> lookupAddress(@Query("query") String query);
}
