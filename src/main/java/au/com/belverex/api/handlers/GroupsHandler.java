/*
 * Sends group-related requests through a lazily created singleton. Each method gets the shared
 * ApiAdapter and reports code -1 at once when there is none. Otherwise it enqueues a GroupsService
 * call whose callback passes a successful body to the caller's ApiCallback, and sends error
 * statuses and transport failures to callbackFailure. The first-page listing carries
 * ExtraDataHandler's basic parameter map. The next-page, post-creation and local-group requests
 * carry only the stored app version with their own arguments.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.CreatePostData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.api.services.GroupsService;
import au.com.belverex.storage.Preferences;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class GroupsHandler {
    /**
     * Created on the first getInstance call. The class keeps no other state, so the single
     * instance serves only as the receiver for the request methods.
     */
    private static GroupsHandler instance;

    private GroupsHandler() {
    }

    /**
     * Returns the same object on every call after the first. The constructor is private, so this
     * is the only way to obtain one.
     */
    public static GroupsHandler getInstance() {
        if (instance == null) {
            instance = new GroupsHandler();
        }
        return instance;
    }

    /**
     * Requests the group listing with only the basic parameter map. The GroupsData body goes to
     * onSuccess as received, including null for an empty 2xx reply.
     */
    public void getMyGroups(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter()
                    .create(GroupsService.class)
                    .myGroups(ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<GroupsData>(context) {
                        @Override
                        public void onResponse(Call<GroupsData> call, Response<GroupsData> response) {
                            super.onResponse(call, response);

                            if (response.isSuccessful()) {
                                GroupsData getGroupsData = response.body();
                                apiCallback.onSuccess(getGroupsData);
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
        }
    }

    /**
     * Sends nextPageToken and the stored app version, in that order, to myGroupsNextPage, with no
     * basic parameter map. The order is the reverse of the feed next-page request, which puts the
     * version first.
     */
    public void geNextGroupPage(final Context context, String nextPageToken, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            String appVersion = Preferences.getVersion(context);
            apiAdapter.getRestAdapter()
                    .create(GroupsService.class)
                    .myGroupsNextPage(nextPageToken, appVersion)
                    .enqueue(new ApiCallbackImpl<GroupsData>(context) {
                        @Override
                        public void onResponse(Call<GroupsData> call, Response<GroupsData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                GroupsData getGroupsData = response.body();
                                apiCallback.onSuccess(getGroupsData);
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
        }
    }

    /**
     * objMap is passed to createGroupPost as given, after the app version. Unlike
     * InboxHandler.createOrReplyMessage, this method merges no basic parameters into the caller's
     * map.
     */
    public void createGroupPost(final Context context, final Map<String, Object> objMap, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            String appVersion = Preferences.getVersion(context);
            apiAdapter.getRestAdapter()
                    .create(GroupsService.class)
                    .createGroupPost(appVersion, objMap)
                    .enqueue(new ApiCallbackImpl<CreatePostData>(context) {
                        @Override
                        public void onResponse(Call<CreatePostData> call, Response<CreatePostData> response) {
                            super.onResponse(call, response);
                            // The success body here is CreatePostData rather than GroupsData, so
                            // the caller's onSuccess receives a different type from this handler's
                            // other methods.
                            if (response.isSuccessful()) {
                                CreatePostData createPostData = response.body();
                                apiCallback.onSuccess(createPostData);
                            } else {
                                callbackFailure(apiCallback);
                            }
                        }

                        @Override
                        public void onFailure(Call<CreatePostData> call, Throwable t) {
                            super.onFailure(call, t);
                            callbackFailure(apiCallback);
                        }
                    });
        }
    }

    /**
     * Takes no caller arguments: localGroup is called with the fixed values 2 and 2 followed by
     * the app version, so changing those values means changing this line.
     */
    public void requestLocalGroup(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            String appVersion = Preferences.getVersion(context);
            apiAdapter.getRestAdapter()
                    .create(GroupsService.class)
                    .localGroup(2, 2, appVersion)
                    .enqueue(new ApiCallbackImpl<GroupsData>(context) {
                        @Override
                        public void onResponse(Call<GroupsData> call, Response<GroupsData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                GroupsData getGroupsData = response.body();
                                apiCallback.onSuccess(getGroupsData);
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
        }
    }
}
