/*
 * Issues inbox and messaging requests through static methods. All but one fetch the shared
 * ApiAdapter, report code -1 at once when it is missing, and otherwise enqueue an InboxService
 * call. That call's callback forwards a successful body to the caller's ApiCallback and sends
 * error statuses and transport failures to callbackFailure. getPossibleRecipients instead runs its
 * request synchronously and returns the body. Archiving and unarchiving share one service method
 * that differs only by a boolean, and createOrReplyMessage merges the basic parameters into the
 * caller's own map before sending it.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetInboxData;
import au.com.belverex.api.data.GetPossibleMessageRecipientsData;
import au.com.belverex.api.data.MessageThreadData;
import au.com.belverex.api.services.InboxService;
import au.com.belverex.storage.Preferences;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class InboxHandler {

    /**
     * Loads the inbox listing with only the basic parameter map; the GetInboxData body reaches
     * onSuccess as received.
     */
    public static void getInbox(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .getInbox(ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<GetInboxData>(context) {
                        @Override
                        public void onResponse(Call<GetInboxData> call, Response<GetInboxData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                GetInboxData inboxData = response.body();
                                apiCallback.onSuccess(inboxData);
                            } else {
                                callbackFailure(apiCallback);
                            }
                        }

                        @Override
                        public void onFailure(Call<GetInboxData> call, Throwable t) {
                            super.onFailure(call, t);
                            callbackFailure(apiCallback);
                        }
                    });
        }
    }

    /**
     * Same request shape as getInbox against the archive method of InboxService. Both yield
     * GetInboxData, so the two lists arrive as one type.
     */
    public static void getArchive(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .getArchive(ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<GetInboxData>(context) {
                        @Override
                        public void onResponse(Call<GetInboxData> call, Response<GetInboxData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                GetInboxData inboxData = response.body();
                                apiCallback.onSuccess(inboxData);
                            } else {
                                callbackFailure(apiCallback);
                            }
                        }

                        @Override
                        public void onFailure(Call<GetInboxData> call, Throwable t) {
                            super.onFailure(call, t);
                            callbackFailure(apiCallback);
                        }
                    });
        }
    }

    /**
     * Archives by calling archiveConversation with true. unarchiveConversation sends the same
     * request with false, so both share one service method and the Data result type.
     */
    public static void archiveConversation(final Context context, final String conversationId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .archiveConversation(conversationId, true, ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<Data>(context) {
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
        }
    }

    /**
     * Mirror of archiveConversation with the flag set to false; conversationId is passed through
     * without any check.
     */
    public static void unarchiveConversation(final Context context, final String conversationId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .archiveConversation(conversationId, false, ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<Data>(context) {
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
        }
    }

    /**
     * Fetches one message thread by threadId. The result type, MessageThreadData, differs from the
     * inbox listing's GetInboxData.
     */
    public static void messageThread(final Context context, final String threadId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .messageThread(threadId, ExtraDataHandler.getInstance().getBasicMapParams(context))
                    .enqueue(new ApiCallbackImpl<MessageThreadData>(context) {
                        @Override
                        public void onResponse(Call<MessageThreadData> call, Response<MessageThreadData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                MessageThreadData messageThreadData = response.body();
                                apiCallback.onSuccess(messageThreadData);
                            } else {
                                callbackFailure(apiCallback);
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageThreadData> call, Throwable t) {
                            super.onFailure(call, t);
                            callbackFailure(apiCallback);
                        }
                    });
        }
    }

    public static void createOrReplyMessage(final Context context, final Map<String, String> params,
                                            final ApiCallback apiCallback) {
        // The basic parameters are merged into the caller's map first. So the map is changed even
        // when the adapter then turns out to be missing, and any key it shares with the basic map
        // is overwritten. params must be mutable, or putAll throws UnsupportedOperationException.
        params.putAll(ExtraDataHandler.getInstance().getBasicMapParams(context));

        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            // replyMessage receives the merged map as its only argument, so every field of the
            // request comes from params plus the basic parameters.
            apiAdapter.getRestAdapter().create(InboxService.class)
                    .replyMessage(params).enqueue(new ApiCallbackImpl<Data>(context) {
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
        }
    }

    /**
     * Blocking lookup: execute() does the network call on the calling thread, so this must not run
     * on Android's main thread. It returns null when the adapter is missing, and also for a
     * non-2xx reply, where Retrofit's body() is null. It throws IOException when the request
     * cannot be completed.
     */
    public static GetPossibleMessageRecipientsData getPossibleRecipients(final Context context, final String query) throws IOException {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter == null) {
            return null;
        }
        // Each run of whitespace becomes a single plus sign, e.g. "red  green\tblue" turns into
        // "red+green+blue". A null query throws NullPointerException here, after the adapter
        // check.
        String sanitizedQuery = query.replaceAll("\\s+", "+");
        // The version is passed first and the rewritten query second in the service call.
        String appVersion = Preferences.getVersion(context);

        return apiAdapter.getRestAdapter().create(InboxService.class)
                .getPossibleRecipients(appVersion, sanitizedQuery).execute().body();
    }

    /**
     * Pages through inbox results. The method takes page before nextPageToken but passes them to
     * getNextPage token first. No app version and no basic parameters are sent.
     */
    public static void geNextPage(final Context context, String page, String nextPageToken, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);

        if (apiAdapter == null) {
            apiCallback.onFailure(-1, null);
        } else {
            apiAdapter.getRestAdapter()
                    .create(InboxService.class)
                    .getNextPage(nextPageToken, page)
                    .enqueue(new ApiCallbackImpl<GetInboxData>(context) {
                        @Override
                        public void onResponse(Call<GetInboxData> call, Response<GetInboxData> response) {
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                GetInboxData getInboxData = response.body();
                                apiCallback.onSuccess(getInboxData);
                            } else {
                                callbackFailure(apiCallback);
                            }
                        }

                        @Override
                        public void onFailure(Call<GetInboxData> call, Throwable t) {
                            super.onFailure(call, t);
                            callbackFailure(apiCallback);
                        }
                    });
        }
    }
}
