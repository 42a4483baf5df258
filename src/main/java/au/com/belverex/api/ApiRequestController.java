package au.com.belverex.api;

import au.com.belverex.api.data.DataOAuth;
import au.com.belverex.api.handlers.ApiCallbackOAuth;
import au.com.belverex.type.ApiCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class is made to make sure when we make separate API requests to the same API
 * and the call is not executed more than once but callbacks of this call are executed for all of separate class instances.
 */

public class ApiRequestController {

    /**
     * The class is made to avoid repeating the same API calls simultaneously. There are two main functionalities:
     * 1. protect the use of the same API by preventing multiple identical API calls to be executed simultaneously
     * 2. execute the callbacks of all separate class instances when the call is finished
     */
    private static ApiRequestController instance;

    /**
     * Maps each call to the callbacks waiting for it. An entry exists only while the call is
     * outstanding and is removed when its callbacks run or the call fails.
     */
    private HashMap<ApiCall, List<ApiCallbackOAuth>> apiOAuthCallbackHashMap = new HashMap<ApiCall, List<ApiCallbackOAuth>>();


    private ApiRequestController() {

    }

    public static ApiRequestController getInstance() {
        if (instance == null) {
            instance = new ApiRequestController();
        }
        return instance;
    }

    private List<ApiCallbackOAuth> getOAuthCallbackList(ApiCall apiCall) {
        // Removing the entry means the next request for this call starts a fresh network call.
        return apiOAuthCallbackHashMap.remove(apiCall);
    }

    /**
     * Check whether the API request is already in progress and register the callback for it
     */

    public synchronized boolean isRequestInProgress(ApiCall apiCall, ApiCallbackOAuth apiCallbackOAuth) {

        // The first caller gets false and must make the call itself. Its callback is stored too,
        // so it also runs on success. Later callers get true and only wait.
        boolean isRequestInProgress = false;
        List<ApiCallbackOAuth> callbackList = apiOAuthCallbackHashMap.get(apiCall);

        if (callbackList != null) {

            //api is in progress
            isRequestInProgress = !callbackList.isEmpty();
            callbackList.add(apiCallbackOAuth);
        }
        else {

            //add item to the list of requests - this is initial request
            callbackList = new ArrayList<ApiCallbackOAuth>();
            callbackList.add(apiCallbackOAuth);
            apiOAuthCallbackHashMap.put(apiCall, callbackList);
        }
        return isRequestInProgress;
    }

    /**
     * Forget a call that failed, so the next request for it starts a fresh network call
     */
    public synchronized void removeRequest(ApiCall apiCall) {
        apiOAuthCallbackHashMap.remove(apiCall);
    }

    /**
     * Execute the successful response data to all remaining callbacks
     */
    public synchronized void executeCallbackOnSuccess(ApiCall apiCall, DataOAuth dataOAuth) {

        // Only success is delivered here. Callbacks run in the order they registered.
        List<ApiCallbackOAuth> callbackList = getOAuthCallbackList(apiCall);
        if (callbackList != null) {
            for (int i = 0; i < callbackList.size(); i++) {

                ApiCallbackOAuth apiCallbackOAuth = callbackList.get(i);
                apiCallbackOAuth.onSuccess(dataOAuth);
            }
        }
    }
}
