/*
 * Issues asynchronous Retrofit requests that load feed pages. Every method fetches the shared
 * ApiAdapter for the context and reports failure code -1 at once when there is none. Otherwise it
 * enqueues a service call whose ApiCallbackImpl subclass hands a successful body to the caller's
 * ApiCallback, and routes an error status or transport failure through callbackFailure. Most
 * requests send ExtraDataHandler's basic parameter map, while the next-page request sends the
 * stored app version and a page token. The only shared state is a static flag that allows one
 * nearby all-categories request in flight at a time.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.services.FeedSuburbService;
import au.com.belverex.api.services.NextFeedSuburbService;
import au.com.belverex.storage.Preferences;

import retrofit2.Call;
import retrofit2.Response;

public class FeedSuburbHandler {

    /**
     * Set while a nearby all-categories request is pending. It is cleared when the adapter is
     * missing, when a response arrives and when the call fails. Being static, it is shared by
     * every caller, and no other method reads it.
     */
    private static boolean isProcessing = false;

    /**
     * Requests the feed for the given relation, sent alongside the basic parameter map. The
     * outcome reaches apiCallback later through the enqueued callback. The exception is a missing
     * adapter, where onFailure runs synchronously before this method returns.
     */
    public static void getFeedSuburb(final Context context, String relation, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            // No request is made here. The code -1 with a null second argument is how every
            // callback-based method in these handlers reports a missing adapter.
            apiCallback.onFailure(-1, null);
        } else {
            // A fresh service proxy is created from the REST adapter on each call, because this
            // class keeps no reference to any service.
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedSuburb(relation, ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    // The base ApiCallbackImpl handling runs first, so whatever it does happens
                    // before the caller's onSuccess or failure callback.
                    super.onResponse(call, response);
                    // isSuccessful is true only for HTTP status 200 to 299. A 2xx reply without a
                    // body makes response.body() null, and that null is passed to onSuccess
                    // unchanged.
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        // A non-2xx status, e.g. 404 or 500, is not handed over as data;
                        // callbackFailure from ApiCallbackImpl decides what the caller receives.
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    // Reached when no usable HTTP response was obtained, such as on a network
                    // error. It ends in the same callbackFailure path as an error status.
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Same flow as getFeedSuburb but with no relation, so the request is described only by the
     * basic parameter map.
     */
    public static void getFeedSuburbAllCategories(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedSuburbAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Loads a following feed page from a page token. Unlike the other methods it uses
     * NextFeedSuburbService and sends no basic parameter map.
     */
    public static void geNextFeedSuburb(final Context context, String nextPageToken, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            // Only the stored app version accompanies the token. It is looked up on each call and
            // passed ahead of the token in the service call's argument order.
            String appVersion = Preferences.getVersion(context);
            apiAdapter.getRestAdapter().create(NextFeedSuburbService.class)
                    .getFeedSuburb(appVersion, nextPageToken).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Nearby variant of getFeedSuburb: the same relation argument and parameter map, sent to the
     * nearby method of FeedSuburbService.
     */
    public static void getFeedSuburbNearby(final Context context, String relation, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedSuburbNearby(relation, ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Nearby feed for all categories. This is the one method here that refuses overlapping
     * requests and that passes an extra listener into ApiCallbackImpl.
     */
    public static void getFeedSuburbNearbyAllCategories(final Context context, final ApiCallback apiCallback, AdditionalApiActionsListener additionalApiActionsListener) {
        // While a previous request is pending, the call returns without touching apiCallback, so a
        // dropped request produces neither success nor failure. For example, two quick calls yield
        // one callback.
        if (!isProcessing) {
            isProcessing = true;
            ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
            if (apiAdapter == null) {
                // The flag must be cleared before reporting; otherwise a missing adapter would
                // block every later nearby all-categories request for as long as the class stays
                // loaded.
                isProcessing = false;
                apiCallback.onFailure(-1, null);
            } else {
                apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                        .getFeedSuburbNearbyAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context, additionalApiActionsListener) {
                    @Override
                    public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                        super.onResponse(call, response);
                        // Cleared after the base handling but before onSuccess or callbackFailure.
                        // This lets a caller start a new nearby request from inside its callback
                        // without being blocked by the one that just finished.
                        isProcessing = false;
                        if (response.isSuccessful()) {
                            GetFeedData getFeedData = response.body();
                            apiCallback.onSuccess(getFeedData);
                        } else {
                            callbackFailure(apiCallback);
                        }
                    }

                    @Override
                    public void onFailure(Call<GetFeedData> call, Throwable t) {
                        super.onFailure(call, t);
                        // Failure also releases the flag, so a network error does not lock out
                        // later retries.
                        isProcessing = false;
                        callbackFailure(apiCallback);
                    }
                });
            }
        }
    }

    /**
     * Favourites request across all categories. It differs from getFeedSuburbAllCategories only in
     * the service method called.
     */
    public static void getFeedSuburbFavouritesAllCategories(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedSuburbFavouritesAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Calls getMyPostsAllCategories with the basic parameter map and no other argument; response
     * handling matches the other feed requests.
     */
    public static void getFeedMyPostsAllCategories(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getMyPostsAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Sends the suburb string with the parameter map to getFeedAllLeadsForum. The suburb is passed
     * to the service call without any check here.
     */
    public static void getFeedAllLeadsForum(final Context context, String suburb, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedAllLeadsForum(suburb, ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * All-categories form of getFeedAllLeadsForum, with no suburb argument.
     */
    public static void getFeedAllLeadsForumAllCategories(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedAllLeadsForumAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Local counterpart of getFeedAllLeadsForum, taking the same suburb argument and handling the
     * response the same way.
     */
    public static void getFeedLocalLeadsForum(final Context context, String suburb, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedLocalLeadsForum(suburb, ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }

    /**
     * Local all-categories request carrying only the parameter map. Like every all-categories
     * method except the nearby one, it has no in-flight guard.
     */
    public static void getFeedLocalLeadsForumAllCategories(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(FeedSuburbService.class)
                    .getFeedLocalLeadsForumAllCategories(ExtraDataHandler.getInstance().getBasicMapParams(context)).enqueue(new ApiCallbackImpl<GetFeedData>(context) {
                @Override
                public void onResponse(Call<GetFeedData> call, Response<GetFeedData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GetFeedData getFeedData = response.body();
                        apiCallback.onSuccess(getFeedData);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GetFeedData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        }
    }
}
