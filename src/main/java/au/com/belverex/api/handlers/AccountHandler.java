/*
 * Issues account requests through a Retrofit AccountService built from the shared ApiAdapter:
 * account lookup, profile and interest updates, group pages and account feeds. Each method reads
 * the stored version from Preferences, enqueues the call asynchronously and wraps the result in an
 * ApiCallbackImpl subclass. That subclass's super.onResponse or super.onFailure runs first, to
 * save extra data or to record a status and message. The outcome is then forwarded to the caller's
 * ApiCallback. When no ApiAdapter is available, the caller gets onFailure(-1, null) at once and no
 * request is made.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.AccountDetailsResponse;
import au.com.belverex.api.data.EditAccountDetailsResponse;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.services.AccountService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class AccountHandler {
    /**
     * Created lazily on the first getInstance call; the handler holds no other state.
     */
    private static AccountHandler instance;

    private AccountHandler() {
    }

    /**
     * Returns the same instance on every call after the first, creating it while the field is
     * still null.
     */
    public static AccountHandler getInstance() {
        if (instance == null) {
            instance = new AccountHandler();
        }
        return instance;
    }

    /**
     * Looks up one account by id, passing the version and two true flags to accountLookupData, and
     * delivers the AccountDetailsResponse body to onSuccess.
     */
    public void requestAccountDetails(final Context context, String accountId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            AccountService service = apiAdapter.getRestAdapter().create(AccountService.class);
            Call<AccountDetailsResponse> call = service.accountLookupData(accountId, version, true, true);
            call.enqueue(new ApiCallbackImpl<AccountDetailsResponse>(context) {
                @Override
                public void onResponse(Call<AccountDetailsResponse> call, Response<AccountDetailsResponse> response) {
                    // Must run before the branch below: on success it saves extra data from the
                    // body, and on error it sets the status and message that callbackFailure
                    // reports.
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        AccountDetailsResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        // Reports the HTTP code and the message worked out by the superclass; for
                        // example, a 503 comes with the retry-login text.
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<AccountDetailsResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    // Status is -1 here, with the generic error text set by the superclass.
                    callbackFailure(apiCallback);
                }
            });
        } else {
            // No request is made. The null message tells this case apart from a network failure,
            // which also uses -1 but carries text.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Wraps a single name/value pair in a map, so ("a", "b") becomes {a=b}, and delegates to the
     * map form, which then adds the version.
     */
    public void updateProfile(final Context context, String paramName, String paramValue, final ApiCallback apiCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(paramName, paramValue);
        updateProfile(context, params, apiCallback);
    }

    /**
     * Sends every entry of params to accountUpdateProfile. The caller's map is modified: it gains
     * a version key, or has an existing one overwritten with the stored version.
     */
    public void updateProfile(final Context context, Map<String, Object> params, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            params.put("version", version);
            AccountService service = apiAdapter.getRestAdapter().create(AccountService.class);
            Call<EditAccountDetailsResponse> call = service.accountUpdateProfile(params);
            call.enqueue(new ApiCallbackImpl<EditAccountDetailsResponse>(context) {
                @Override
                public void onResponse(Call<EditAccountDetailsResponse> call, Response<EditAccountDetailsResponse> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        EditAccountDetailsResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EditAccountDetailsResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Works like the map form of updateProfile but calls accountUpdateInterest. params must be
     * mutable, since the version is put into it.
     */
    public void updateInterest(final Context context, Map<String, String> params, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);
            params.put("version", version);
            AccountService service = apiAdapter.getRestAdapter().create(AccountService.class);
            Call<EditAccountDetailsResponse> call = service.accountUpdateInterest(params);
            call.enqueue(new ApiCallbackImpl<EditAccountDetailsResponse>(context) {
                @Override
                public void onResponse(Call<EditAccountDetailsResponse> call, Response<EditAccountDetailsResponse> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        EditAccountDetailsResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EditAccountDetailsResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Fetches the first page of an account's groups when nextString is null or empty. Otherwise it
     * follows nextString alone, and accountId goes unused.
     */
    public void requestAccountGroup(final Context context, String nextString, String accountId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            Call<GroupsData> call;
            String version = Preferences.getVersion(context);
            AccountService service = apiAdapter.getRestAdapter().create(AccountService.class);
            if (ObjectUtil.isNullOrEmpty(nextString)) {
                call = service.accountGroup(accountId, version);
            } else {
                call = service.accountNextGroup(nextString, version);
            }
            call.enqueue(new ApiCallbackImpl<GroupsData>(context) {
                @Override
                public void onResponse(Call<GroupsData> call, Response<GroupsData> response) {
                    super.onResponse(call, response);
                    if (response.isSuccessful()) {
                        GroupsData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<GroupsData> call, Throwable t) {
                    super.onFailure(call, t);
                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Loads an account's feed. Type 10 selects recent-replies and any other value selects posts,
     * so type 3 gives "posts". sinceTime is passed through as given.
     */
    public void accountPost(final Context context, String accountId, int type, Integer sinceTime, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String postType = "posts";
            if (type == 10) {
                postType = "recent-replies";
            }
            String version = Preferences.getVersion(context);
            AccountService service = apiAdapter.getRestAdapter().create(AccountService.class);
            Call<GetFeedData> call = service.accountFeed(accountId, postType, sinceTime, version);
            call.enqueue(new ApiCallbackImpl<GetFeedData>(context) {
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
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }
}
