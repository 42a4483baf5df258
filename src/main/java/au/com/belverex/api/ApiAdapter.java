package au.com.belverex.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import au.com.belverex.AppConfigManager;
import au.com.belverex.R;
import au.com.belverex.api.data.CallVerificationData;
import au.com.belverex.api.data.EventCounterData;
import au.com.belverex.api.data.EventData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.PostEventData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.LoginDataOAuth;
import au.com.belverex.api.handlers.ExtraDataHandler;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.RefreshAuthTokenState;
import au.com.belverex.ui.utils.ConnectivityInfo;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.FabricManager;
import au.com.belverex.utils.GAManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one Retrofit instance whose OkHttp client adds identity headers to every call and
 * refreshes the auth token when a call gets a 401. The API URL is read only once, here, so a
 * server change takes effect only after resetInstance().
 */
public class ApiAdapter {

    //make singleton
    private static ApiAdapter instance;
    private Retrofit restAdapter = null;

    /**
     * Static, so every instance shares this state and it survives resetInstance(). Only InProgress
     * makes other requests wait. Failed and Successful both let the next 401 start a new refresh.
     */
    private static volatile RefreshAuthTokenState refreshAuthTokenState = RefreshAuthTokenState.Successful;

    private ApiAdapter(final Context context) {

        //Set timeout intervals and interceptor
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // A timeout here surfaces as SocketTimeoutException, which isTimeout recognises.
        okHttpClientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(60L, TimeUnit.SECONDS);

        //get api URL for current server
        final String apiUrl = AppConfigManager.getInstance().getApiUrl(context);


        //interceptor is added to add aditional data to the api call
        //headers are added to identify the user
        // intercept response is also verified to see if the token needs to be refreshed
        okHttpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // getResponse throws checked Exception, but an OkHttp interceptor may only throw
                // IOException, so everything is wrapped. Callers see it as a network failure.
                try {

                    Response response = getResponse(context, chain, apiUrl);
                    if (response != null) {
                        return response;
                    }
                    else {
                        // Null means the connectivity flag was down and no request was sent.
                        // Turning it into an IOException makes the call fail instead of returning
                        // nothing.
                        throw new IOException("Interceptor response is null");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    throw new IOException(e);
                }
            }
        });

        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(getGson());

        //get RestAdapter for Retrofit
        restAdapter = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(okHttpClient)
                .addConverterFactory(gsonConverterFactory)
                .build();
    }


    private Gson getGson() {
        //Custom Deserializers
        JsonDeserializer<PostData.PostGroupData> postGroupDataDeserialize = new JsonDeserializer<PostData.PostGroupData>() {
            @Override
            public PostData.PostGroupData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                //an array instead of an object is treated as no data
                if (json.isJsonArray()) {
                    // Applies wherever a field is typed PostGroupData, so callers must handle null
                    // when the server sends an array such as [].
                    return null;

                } else {
                    // A fresh Gson is used rather than context.deserialize, which would dispatch
                    // back to this same deserializer and recurse. As a result, the nested parse
                    // uses none of the adapters registered below.
                    return new Gson().fromJson(json, PostData.PostGroupData.class);
                }
            }
        };

        JsonDeserializer<PostEventData> postEventDataDeserialize = new JsonDeserializer<PostEventData>() {
            @Override
            public PostEventData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                //an array instead of an object is treated as no data
                if (json.isJsonArray()) {
                    return null;

                } else {
                    return new Gson().fromJson(json, PostEventData.class);
                }
            }
        };

        JsonDeserializer<PostData.PostOrganizationData> postOrganizationDataDeserialize = new JsonDeserializer<PostData.PostOrganizationData>() {
            @Override
            public PostData.PostOrganizationData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                //an array instead of an object is treated as no data
                if (json.isJsonArray()) {
                    return null;

                } else {
                    return new Gson().fromJson(json, PostData.PostOrganizationData.class);
                }
            }
        };

        JsonDeserializer<CallVerificationData.CallVerification> callVerificationDataDeserialize = new JsonDeserializer<CallVerificationData.CallVerification>() {
            @Override
            public CallVerificationData.CallVerification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                //an array instead of an object is treated as no data
                if (json.isJsonArray()) {
                    return null;

                } else {
                    return new Gson().fromJson(json, CallVerificationData.CallVerification.class);
                }
            }
        };

        // Each adapter applies only to the exact class it is registered for.
        return new GsonBuilder()
                //Register Adapters Here
                .registerTypeAdapter(PostData.PostGroupData.class, postGroupDataDeserialize)
                .registerTypeAdapter(PostEventData.class, postEventDataDeserialize)
                .registerTypeAdapter(PostData.PostOrganizationData.class, postOrganizationDataDeserialize)
                .registerTypeAdapter(CallVerificationData.CallVerification.class, callVerificationDataDeserialize)
                .registerTypeAdapter(EventData.class, new EventData.EventDataDeserilizer())
                .registerTypeAdapter(EventCounterData.class, new EventCounterData.EventCounterDataDeserilizer())
                .create();
    }

    /*
    * Add headers to the api request - the headers will identify the user on server side
    * */
    synchronized private Request addHeaders(Context context, Request request) {

        //prepare headers
        final String userAgentApp = CommonUtil.getInstance().getUserAgentApp(context);

        //Add headers to request
        Request.Builder requestBuilder = request.newBuilder();
        // header() replaces any value already on the request rather than adding a second one.
        requestBuilder.header("User-Agent", userAgentApp);

        AccountBasicsData accountBasics = Preferences.getUserAccount(context);
        // The account header is left out when no account or id is stored, and the token header
        // when the token is null or empty. Such calls go out without auth headers.
        if (accountBasics != null) {
            String accountId = accountBasics.getId();
            if (accountId != null) {
                requestBuilder.header("X-Auth-AccountId", accountId);
            }
        }

        String accessToken = Preferences.getAccessToken(context);
        if (accessToken != null && !accessToken.isEmpty()) {
            requestBuilder.header("X-Auth-Token", accessToken);
        }

        return requestBuilder.build();
    }

    /**
     * get the instance of the api adapter
     */
    public static ApiAdapter getInstance(final Context context) {

        // Returns null when offline, so every caller must check before calling getRestAdapter().
        // The live check runs only when the cached flag is false.
        if (!ConnectivityInfo.connecivityAvailable && !ConnectivityInfo.isConnectedToInternet(context)) {

            //Run toast in UI thread if no internet connection is available
            Runnable toastRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getText(R.string.no_internet_error), Toast.LENGTH_LONG).show();
                }
            };
            ActivityUtil.getInstance().runOnUIThread(toastRunnable);
            return null;
        }

        // The first context passed in is captured by the interceptor for the life of the instance.
        if (instance == null) {
            instance = new ApiAdapter(context);
        }

        return instance;
    }

    //reset an instance of the api adapter
    public static void resetInstance() {

        instance = null;
    }

    /**
     * Check whether the error or the response status code indicates a timeout
     */
    public static boolean isTimeout(final int responseCode, final Throwable error) {

        // && binds tighter than ||, so this reads "socket timeout error, or any of these codes",
        // and the codes count even when error is null. The class comparison is exact, so
        // subclasses of SocketTimeoutException do not count.
        return error != null && error.getClass() == SocketTimeoutException.class
                || responseCode == 408
                || responseCode == 504
                || responseCode == 524
                || responseCode == 598
                || responseCode == 599;
    }


    public Retrofit getRestAdapter() {
        return restAdapter;
    }


    private Response getResponse(final Context context, Interceptor.Chain chain, String apiUrl) throws Exception {

        Response response = null;
        // Only the cached flag is checked here. When it is false the request is never sent and
        // null is returned.
        if (ConnectivityInfo.connecivityAvailable) {

            response = processRequest(context, chain, addHeaders(context, chain.request()), apiUrl);
        }
        else {
            //Toasts need the UI thread - the interceptor runs on a network thread
            ActivityUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getText(R.string.no_internet_error), Toast.LENGTH_LONG).show();
                }
            });
        }
        return response;
    }

    synchronized private Response processRequest(Context context, Interceptor.Chain chain, Request request, String apiUrl) throws Exception {

        Response response = null;

        // A request to the refresh endpoint is not sent as built. It is replaced by the POST that
        // requestNewAuthToken assembles from the stored tokens.
        if (isRefreshTokenApiRequest(request, apiUrl)) {

            response = refreshAuthTokenAndProceed(context, chain, request, null, apiUrl, true);
        }
        else {

            response = chain.proceed(request);

            //verify response status code. If it's Unauthorized (401)
            // -> get a new auth token from the server and repeat the api request with the new token
            int responseCode = response.code();
            if (responseCode == 401) {

                //Check if auth tokens are valid at all
                boolean isAuthTokenValid = Preferences.isAuthTokenValid(context);

                // Tokens already marked invalid, after an earlier refresh got a 401, mean a
                // refresh cannot succeed. The user is logged out and the 401 response is returned
                // unchanged.
                if (!isAuthTokenValid) {

                    //log user out immediately
                    Intent userLoggedOutIntent = new Intent("local_broadcast_logged_out");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(userLoggedOutIntent);

                    //Generate log
                    logAuthTokenInvalid(context, request, responseCode);
                }
                else {

                    // OkHttp makes no further call while this response is open. Its body is kept
                    // for the caller, who gets this 401 back if the refresh fails.
                    Response unauthorised = response;
                    response = unauthorised.newBuilder().body(unauthorised.peekBody(Long.MAX_VALUE)).build();
                    unauthorised.close();

                    // -> get new auth token and retry the request
                    response = refreshAuthTokenAndProceed(context, chain, request, response, apiUrl, false);
                }
            }
            else if (responseCode == 503) {
                //inform user service temporarty unavailable
                Intent userLoggedOutIntent = new Intent("local_broadcast_service_not_available");
                // The 503 response is still returned to the caller; the broadcast only informs the
                // UI.
                LocalBroadcastManager.getInstance(context).sendBroadcast(userLoggedOutIntent);
            }
        }
        return response;
    }


    /**
     * Get new auth tokens from server and use that in proceeding with the init api call
     */
    synchronized private Response refreshAuthTokenAndProceed(Context context, Interceptor.Chain chain, Request request, Response response, String apiUrl, boolean isRefreshTokenApiCall) throws Exception {

        //check the refresh token state and continue processing: retry request, wait for refresh token to finish, or end.
        boolean refreshRunning;
        synchronized (ApiAdapter.class) {
            refreshRunning = refreshAuthTokenState == RefreshAuthTokenState.InProgress;
            if (!refreshRunning) {
                refreshAuthTokenState = RefreshAuthTokenState.InProgress;
            }
        }
        if (refreshRunning) {

            //If the refresh token process is already in progress, wait for it to finish
            waitForRefreshToken();

            //After wating for the refresh token to finish - process way forward.
            //If token refresh was successful proceed with request
            if (refreshAuthTokenState == RefreshAuthTokenState.Successful) {

                //create the new request with the new tokens and retry the call
                response = chain.proceed(applyNewAuthToken(context, request));
            }
            //else - if token refresh was not successful return the response as it is
        }
        else {

            //The refresh process in not in progress - start it and repeat the request once you get the tokens

            // No refresh is running when this branch is reached. The state was set to InProgress
            // above, under the class lock, so concurrent 401s wait instead of starting a second
            // refresh.
            String refreshUrl = getRefreshTokenUrl(apiUrl);

            try {

                //Call REST service
                Response refreshResponse = requestNewAuthToken(context, chain, refreshUrl);

                //Verify refresh response status
                int refreshResponseCode = refreshResponse.code();
                // On any non-200 refresh the passed-in response is returned. That is the original
                // 401 for a normal request, or null for a direct refresh call, which the
                // interceptor turns into an IOException.
                if (refreshResponseCode != 200) {

                    // A 401 from the refresh endpoint means the login and series tokens were
                    // rejected. Marking them invalid makes later 401s log out directly instead of
                    // retrying the refresh.
                    if (refreshResponseCode == 401) {
                        //Tokens are invalid - lock down the process until new tokens are obtained from the login call
                        Preferences.setAuthTokenValid(context, false);

                        GAManager.getInstance().removeUserId();

                        //Notify UI if logged in to log out the user
                        Intent userLoggedOutIntent = new Intent("local_broadcast_logged_out");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(userLoggedOutIntent);
                    }
                    else {
                        LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_api_refresh_token_failure), refreshResponse);
                    }

                    refreshResponse.close();

                    // Must be set before returning, or waiting threads would poll forever.
                    refreshAuthTokenState = RefreshAuthTokenState.Failed;

                    //return the response as it was passed in
                    return response;
                }

                // For a direct refresh call the refresh response is handed back with its body
                // unread, so the caller parses and stores the tokens.
                if (!isRefreshTokenApiCall) {
                    //save new token returned from refresh call in preferences
                    saveNewAuthToken(context, refreshResponse);
                    refreshResponse.close();

                    //Retry the original request with the new tokens
                    refreshResponse = chain.proceed(applyNewAuthToken(context, request));
                }

                //Set refresh flag to Done
                refreshAuthTokenState = RefreshAuthTokenState.Successful;

                // The retried response replaces the original 401, so the caller never sees the
                // first failure.
                response = refreshResponse;
            }
            catch (Exception e) {
                e.printStackTrace();
                // An exception also ends the refresh as Failed, so waiting threads stop. The
                // passed-in response is returned.
                refreshAuthTokenState = RefreshAuthTokenState.Failed;

                //Process exception message
                String log = String.format(context.getString(R.string.log_error_api), refreshUrl, -1, e.getMessage(), e.toString());
                //Handler for refresh api exception
                LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_api_refresh_token_failure), log);
            }
        }

        //return response either unwrapped or new response
        return response;
    }

    /**
     * Get a part of api url needed to get the new access token
     *
     * @return refresh token url
     */
    private String getRefreshTokenUrl(String apiUrl) {
        // Example: apiUrl "base/v1" gives "base/v1/api-refresh-token".
        return String.format("%1$s/%2$s", apiUrl, "api-refresh-token");
    }

    private boolean isRefreshTokenApiRequest(Request request, String apiUrl) {

        boolean isRefreshTokenApiRequest = false;

        if (request != null) {

            String refreshTokenUrl = getRefreshTokenUrl(apiUrl);
            // This is an exact string match on the full URL. A query string or an extra trailing
            // slash makes the request count as a normal call.
            if (refreshTokenUrl.equals(request.url().toString())) {
                isRefreshTokenApiRequest = true;
            }
        }
        return isRefreshTokenApiRequest;
    }

    private void logAuthTokenInvalid(Context context, Request request, int responseCode) {

        //Check if the preference values exist as they should
        String loginToken = Preferences.getLoginToken(context);
        String seriesToken = Preferences.getSeriesToken(context);
        String userId = Preferences.getUserId(context);


        AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
        String accountId = "";
        if (accountBasicsData != null) {
            accountId = accountBasicsData.getId();
        }

        // Example: loginToken "abc" and seriesToken null are logged as "loginToken=***,
        // seriesToken=null".
        String logTokens = String.format("%1$s=%3$s, %2$s=%4$s", "loginToken", "seriesToken", maskToken(loginToken), maskToken(seriesToken));
        String requestStr = request.url().toString();
        String message = String.format(context.getString(R.string.log_error_auth_token_invalid), requestStr, responseCode, logTokens);

        LogHandler.log(context, LogHandler.LogType.Debug, context.getString(R.string.log_message_api_auth_token_invalid), message, userId, accountId);
    }

    /**
     * Show only whether a token is present, never its value
     */
    private String maskToken(String token) {
        // Example: null gives "null", "" gives "", and anything else gives "***". A missing token
        // stays distinguishable from a present one.
        if (token == null || token.isEmpty()) {
            return String.valueOf(token);
        }
        return "***";
    }

    /**
     * Get new auth tokens from server
     */
    private Response requestNewAuthToken(Context context, Interceptor.Chain chain, String refreshTokenUrl) throws IOException {

        //Add request parameters for refresh call - login and series token
        RequestBody refreshRequest = getRefreshAuthTokenRequestBody(context);

        //prepare headers
        final String userAgentApp = CommonUtil.getInstance().getUserAgentApp(context);

        // Starts from the intercepted request so its other headers carry over. The URL and method
        // are then swapped for a form POST to the refresh endpoint.
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.header("User-Agent", userAgentApp);

        //The token is not available at this point - we are in the process of retrieving it
        requestBuilder.removeHeader("X-Auth-Token");
        requestBuilder.removeHeader("X-Auth-AccountId");
        requestBuilder.url(refreshTokenUrl);
        requestBuilder.method("POST", refreshRequest);
        request = requestBuilder.build();

        //Call REST service
        return chain.proceed(request);
    }

    /**
     * Update the access token in preferences
     */
    synchronized private void saveNewAuthToken(Context context, Response response) {

        //Save new access token
        LoginDataOAuth loginDataOAuth = new Gson().fromJson(response.body().charStream(), LoginDataOAuth.class);

        // The response body was consumed by the parse above and cannot be read again.
        ExtraDataHandler.getInstance().saveData(context, loginDataOAuth);

        Preferences.setSessionId(context, loginDataOAuth);

        Preferences.resetLastActivity(context);

        //Add new token to crashlytics
        FabricManager.getInstance().addCrashlyticsInfo(context);
    }

    //Make thread wait until the refresh token call is finished
    private void waitForRefreshToken() {

        // Always sleeps at least once, so a waiting request is delayed by a multiple of 500 ms. An
        // interrupt does not end the wait; only a state other than InProgress does.
        do {
            try {
                //Wait for 500 milisec then chack if the refresh token call is finalized
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (refreshAuthTokenState == RefreshAuthTokenState.InProgress);
    }

    /**
     * Create a new request and add the new authentication token. Used to retry the original request
     */
    private Request applyNewAuthToken(Context context, Request request) {

        //Get new tokens from preferences
        AccountBasicsData accountBasics = Preferences.getUserAccount(context);
        String accessToken = Preferences.getAccessToken(context);

        // Unlike addHeaders, both auth headers are always set here, and the account id header is
        // sent empty when no account is stored.
        String accountId = "";
        if (accountBasics != null && accountBasics.getId() != null) {
            accountId = accountBasics.getId();
        }

        //prepare headers
        final String userAgentApp = CommonUtil.getInstance().getUserAgentApp(context);

        //refresh original request with new headers
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.header("User-Agent", userAgentApp);
        requestBuilder.header("X-Auth-Token", accessToken);
        requestBuilder.header("X-Auth-AccountId", accountId);
        return requestBuilder.build();
    }

    /**
     * Add request parameters for the refresh token api call - login and series token, user and account id
     */
    private RequestBody getRefreshAuthTokenRequestBody(Context context) {

        RequestBody requestBody = null;

        //Check if the preference values exist as they should
        String loginToken = Preferences.getLoginToken(context);
        String seriesToken = Preferences.getSeriesToken(context);
        String userId = Preferences.getUserId(context);

        AccountBasicsData accountBasicsData = Preferences.getUserAccount(context);
        String accountId = "";
        if (accountBasicsData != null) {
            accountId = accountBasicsData.getId();
        }

        loginToken = loginToken != null ? loginToken : "";
        seriesToken = seriesToken != null ? seriesToken : "";
        userId = userId != null ? userId : "";
        accountId = accountId != null ? accountId : "";

        RequestBody formBody = new FormBody.Builder()
                .add("loginToken", loginToken)
                .add("seriesToken", seriesToken)
                .add("userId", userId)
                .add("accountId", accountId)
                .build();


        long lastActivity = Preferences.getLastActivity(context);
        // lastActivity is sent only when positive. For zero or a negative value, the body built
        // above without it is used.
        if (lastActivity > 0) {

            formBody = new FormBody.Builder()
                    .add("loginToken", loginToken)
                    .add("seriesToken", seriesToken)
                    .add("userId", userId)
                    .add("accountId", accountId)
                    .add("lastActivity", String.valueOf(lastActivity))
                    .build();
        }

        requestBody = formBody;
        return requestBody;
    }

}
