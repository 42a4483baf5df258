/*
 * Wraps the business endpoints as static methods over a BusinessService created on each call from
 * the ApiAdapter: follow, unfollow, lookup, details, offer or feed pages, and tracking. Every
 * method has the same shape. It reads the version from Preferences where the endpoint takes one,
 * and enqueues the call with an ApiCallbackImpl subclass. The subclass's super methods save data
 * or record the error, then the body, or the recorded status and message, is forwarded to the
 * caller's ApiCallback. Without an ApiAdapter the caller receives onFailure(-1, null) immediately
 * and nothing is sent.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.BusinessDetailsResponse;
import au.com.belverex.api.data.BusinessResponse;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.services.BusinessService;
import au.com.belverex.storage.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusinessHandler {
    /**
     * Asks the server to follow businessId and hands the plain Data body to onSuccess.
     */
    public static void startFollowingBusiness(final Context context, String businessId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            Call<Data> call = service.followBusiness(version, businessId);
            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    // Runs first so that saved data and the error fields are ready before the
                    // caller is told.
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        Data data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        // Reports the status and message left by super.onResponse; for example, a
                        // 503 comes as the retry-login text.
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<Data> call, Throwable t) {
                    super.onFailure(call, t);
                    // Reports -1 with the generic error text set by the superclass.
                    callbackFailure(apiCallback);
                }
            });
        } else {
            // Fails synchronously on the calling thread with a null message, unlike the
            // asynchronous -1 from a network error.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same flow as startFollowingBusiness, but calls unfollowBusiness instead.
     */
    public static void stopFollowingBusiness(final Context context, String businessId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            Call<Data> call = service.unfollowBusiness(version, businessId);
            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    // As in startFollowingBusiness, the super call has to stay first.
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        Data data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<Data> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Turns the caller's query text into a relative lookup URL, so builder "q=cafe&page=2" becomes
     * "/business/lookup?q=cafe&page=2". The builder is changed in place, so passing the same
     * builder twice gives a doubled prefix. Unlike the other methods, no version is read here.
     */
    public static void getBusinessList(final Context context, StringBuilder builder, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            builder.insert(0, "/business/lookup?");
            Call<BusinessResponse> call = service.getBusinessLookup(builder.toString());
            call.enqueue(new ApiCallbackImpl<BusinessResponse>(context) {
                @Override
                public void onResponse(Call<BusinessResponse> call, Response<BusinessResponse> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        BusinessResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<BusinessResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Fetches one business by id with the stored version and hands the BusinessDetailsResponse to
     * onSuccess.
     */
    public static void getBusinessDetails(final Context context, String businessId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            Call<BusinessDetailsResponse> call = service.getBusinessDetails(version, businessId);
            call.enqueue(new ApiCallbackImpl<BusinessDetailsResponse>(context) {
                @Override
                public void onResponse(Call<BusinessDetailsResponse> call, Response<BusinessDetailsResponse> response) {
                    // Saves extra data from the details body before the caller sees it.
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        BusinessDetailsResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<BusinessDetailsResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Loads a page of offers when offers is true, or of the business feed when it is false.
     * nextString is passed unchanged to either endpoint.
     */
    public static void getBusinessOfferUpdateList(final Context context, String businessId, String nextString, boolean offers, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            final BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            // Built before the endpoint is chosen, because both calls return GetFeedData and share
            // the same handling.
            Callback<GetFeedData> seeAllCallback = new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            };
            String version = Preferences.getVersion(context);
            Call<GetFeedData> call;
            if (offers) {
                call = service.getBusinessOffers(businessId, version, nextString);
            } else {
                call = service.getBusinessFeed(businessId, version, nextString);
            }
            // Enqueued after the endpoint choice; this callback instance serves only this one
            // call.
            call.enqueue(seeAllCallback);
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Records a tracking event for a business: action, type and reason go to businessTracking as
     * given, and the plain Data body reaches onSuccess.
     */
    public static void sendBusinessTracking(final Context context, String businessId, String action, String type, String reason, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            BusinessService service = apiAdapter.getRestAdapter().create(BusinessService.class);
            Call<Data> call = service.businessTracking(version, businessId, action, type, reason);
            call.enqueue(new ApiCallbackImpl<Data>(context) {
                @Override
                public void onResponse(Call<Data> call, Response<Data> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        Data data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<Data> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }
}
