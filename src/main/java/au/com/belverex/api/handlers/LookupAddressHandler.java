/*
 * Fetches address lookup data for a recipient synchronously. execute blocks the calling thread, so
 * this must not run on the main thread. It returns null when no adapter exists or the response has
 * no body, and network errors are thrown as IOException.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.LookupAddressData;
import au.com.belverex.api.services.LookupAddressService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LookupAddressHandler {
    public static LookupAddressData getLookupAddress(Context context, String recipient) throws IOException {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            return null;
        }

        LookupAddressService request = apiAdapter.getRestAdapter().create(LookupAddressService.class);
        Call<LookupAddressData> call = request.lookupAddress(recipient);
        Response<LookupAddressData> response = call.execute();
        return response.body();
    }
}
