/*
 * Shows a web page in a WebView and connects it to native screens and to an image upload flow.
 * setData picks the page type and item id. onCreateView configures the WebView and loads the URL
 * built from them. The WebViewClient opens native activities for recognised links and reopens the
 * page with a fresh sessionId for sign-in or logout links. A page can ask for an image through the
 * "app" JavaScript object; the file is uploaded and saved, and the page's named success or error
 * function is then called. Fields carry the function names, element id, camera URI and currentUrl
 * between these asynchronous callbacks.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import au.com.belverex.AppConfigManager;
import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.AvatarData;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.DataOAuth;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.SinglePostData;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.ApiCallbackOAuth;
import au.com.belverex.api.handlers.LoginHandler;
import au.com.belverex.api.handlers.PostHandler;
import au.com.belverex.api.handlers.UploadImageHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.callback.IImage;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.controller.SaveImageTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.AnalyticsEvent;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.type.ItemType;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.ui.utils.ImagePicker;
import au.com.belverex.utils.CommonUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewFragment extends GABaseFragment {

    private WebView webView = null;
    private ProgressBar progressBar;

    /**
     * Target file for a camera capture. The picker's onUri callback sets it, onSaveInstanceState
     * keeps it under "param_uri" so it survives recreation while the camera runs, and it is
     * cleared once the camera result is handled.
     */
    private Uri predefinedPicUri = null;
    /**
     * Element id and JavaScript function names passed in by the page's openFileChoose call. They
     * stay set until the next call and are used to build the success or error call after an
     * upload.
     */
    private String webElementId = null;
    private String jsFunctionSuccessName = null;
    private String jsFunctionErrorName = null;
    /**
     * URL the WebView was last told to load; refreshWebView reloads it and login rewrites its
     * sessionId.
     */
    private String currentUrl;
    /**
     * Page type and id set by setData; loadUrl builds the starting URL from this pair. itemId is
     * overwritten with the group id when the page navigates to a group.
     */
    private WebViewApi.WebViewType type;
    private String itemId;

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Must be called before the view is created, because onCreateView ends in loadUrl, which calls
     * getUrl on type.
     */
    public void setData(WebViewApi.WebViewType type, String itemId) {
        this.itemId = itemId;
        this.type = type;
    }

    /**
     * Restores the pending camera URI first, so a photo result that arrives after recreation still
     * finds its file. Then configures the WebView, installs both clients and loads the page for
     * type and itemId.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //load instance state and data
        loadSavedInstanceState(savedInstanceState);

        //component
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = view.findViewById(R.id.webView1);
        progressBar = view.findViewById(R.id.progressBar);

        //cache
        webView.clearCache(true);

        //initialise
        FragmentActivity fragmentActivity = getActivity();
        // The user agent is built from the activity and this WebView, so the server receives the
        // app-specific string that is set below.
        String userAgent = CommonUtil.getInstance().getUserAgentWebView(fragmentActivity, webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(userAgent);
        // Multiple windows plus automatic window opening send window.open calls to
        // MyWebChromeClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new MyWebChromeClient());

        // Above JELLY_BEAN means API 17 or later. The upload result methods test the opposite
        // case, below JELLY_BEAN_MR1, and simply reload the page on devices that lack this bridge.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Page scripts can call it as window.app.openFileChoose(elementId, successFn,
            // errorFn).
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
        }

        webView.setWebViewClient(new WebViewClient() {

            // Returning true cancels the WebView's own navigation; returning false lets it go
            // ahead. forward starts true, so links sent to a native screen or to a session refresh
            // are swallowed. Group links and ordinary URLs set it to false. When the fragment is
            // not active, the WebView loads the URL untouched.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(isActive()) {
                    // An intercepted link may never start a page load, so the spinner is hidden
                    // here rather than in onPageFinished.
                    hideProgress();
                    logGoogleAnalytics(url);
                    boolean forward = true;
                    Context context = getContext();
                    WebViewApi.WebViewType webViewType = WebViewApi.getTypeByNativeLink(context, url);
                    if(webViewType == WebViewApi.WebViewType.SEND_PRIVATE_MESSAGE){
                        String to = null;
                        String message = null;
                        String sendPrivateMessageUrl = WebViewApi.WebViewType.SEND_PRIVATE_MESSAGE.getUrl(context, null);
                        // Recipient and decoded message are filled in only when at least two
                        // segments are extracted; otherwise writeMessage receives null for both.
                        String [] params = WebViewApi.extractNativeLinkParams(url, sendPrivateMessageUrl);
                        if(params.length > 1) {
                            to = params[0];
                            String tempMessage = params[1];
                            message = ObjectUtil.decodeUrl(tempMessage, true);
                        }
                        AccountBasicsData profile = Preferences.getUserAccount(context);
                        IntentUtil.getInstance().writeMessage(context, to, message, profile, -1, -1);
                    } else if(webViewType == WebViewApi.WebViewType.HOME){
                        Intent intent = new Intent(fragmentActivity, HomeActivity.class);
                        intent.putExtra("paramSelectedItem", SideMenuItemsEnum.LOCAL_FEED.toString());
                        startActivity(intent);
                    }else if(webViewType == WebViewApi.WebViewType.NEARBY || webViewType == WebViewApi.WebViewType.VERIFY_IN_APP){
                        Intent intent = new Intent(fragmentActivity, HomeActivity.class);
                        intent.putExtra("paramSelectedItem", SideMenuItemsEnum.NEARBY_FEED.toString());
                        startActivity(intent);
                    } else if (webViewType == WebViewApi.WebViewType.VIEW_GROUP){
                        String groupId;
                        // The group prefix is the configured web base URL plus "/group/", and the
                        // first segment after it is taken as the group id.
                        String url1 = AppConfigManager.getInstance().getWebUrl(context);
                        String url2 = "/group/";
                        String viewGroupUrl = String.format("%1$s%2$s", url1, url2);
                        String [] params = WebViewApi.extractNativeLinkParams(url, viewGroupUrl);
                        groupId = params[0];
                        // Overwriting itemId keeps getItemId matched to the group now shown, and
                        // returning false lets the WebView open the group page itself.
                        itemId = groupId;
                        sendScreenView(url);
                        forward = false;
                    } else if (webViewType == WebViewApi.WebViewType.POST){
                        String postId;
                        // The first segment after the POST URL prefix is the post id, which
                        // showPostDetail fetches before choosing a screen.
                        String [] params = WebViewApi.extractNativeLinkParams(url, WebViewApi.WebViewType.POST.getUrl(context, null));
                        postId = params[0];
                        showPostDetail(postId);
                    } else if(webViewType == WebViewApi.WebViewType.PROFILE){
                        String accountId;
                        String profileUrl = WebViewApi.WebViewType.PROFILE.getUrl(context, null);
                        String [] params = WebViewApi.extractNativeLinkParams(url, profileUrl);
                        accountId = params[0];
                        IntentUtil.getInstance().accountActivity(context, accountId, false);
                    } else if(webViewType == WebViewApi.WebViewType.MY_PROFILE){
                        //my profile
                        IntentUtil.getInstance().accountActivity(context, false);
                    } else {
                        // A URL containing /signin or /logout starts a silent re-login instead of
                        // loading. currentUrl still holds the page to reopen with the new session.
                        if(isRefreshSession(url)){
                            login();
                        } else {
                            //other url
                            currentUrl = url;
                            // currentUrl is set first, so a later refresh or re-login targets this
                            // page.
                            view.loadUrl(url);
                            sendScreenView(url);
                            forward = false;
                        }
                    }
                    return forward;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner shown here is hidden in onPageFinished, or earlier when a link is
                // intercepted.
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });
        //load
        loadUrl();

        //mark notification as read
        markNotificationAsRead();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URI is stored as text; loadSavedInstanceState parses it back with Uri.parse.
        if(predefinedPicUri != null) {
            String uriPath = predefinedPicUri.toString();
            outState.putString("param_uri", uriPath);
        }
        super.onSaveInstanceState(outState);
    }

    private void loadSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            //predefinedPicUri
            String uriPath = savedInstanceState.getString("param_uri", null);
            // A missing or empty string leaves predefinedPicUri null.
            if (!ObjectUtil.isNullOrEmpty(uriPath)) {
                predefinedPicUri = Uri.parse(uriPath);
            }
        }
    }

    /**
     * Fetches the post so its item type can decide the screen. Results are ignored once the
     * fragment is no longer active.
     */
    private void showPostDetail(final String postId) {
        Context context = getActivity();
        PostHandler.getPost(context, postId, new ApiCallback() {
            @Override
            public void onSuccess(Data result) {
                if(isActive()) {
                    PostData postData = ((SinglePostData) result).getData();
                    // A post of Unknown type is shown as its web URL in a dialog tagged "poll".
                    // Any other post opens PostDetailActivity with the post serialised to JSON and
                    // position 0.
                    if (postData.getItemType() == ItemType.Unknown) {
                        FragmentActivity activity = getActivity();
                        WebViewApi.WebViewType type = WebViewApi.WebViewType.POST;
                        Context context = getContext();
                        String url = type.getUrl(context, postId);
                        //show dialog
                        DialogNotification.getInstance().showInWeb(activity, url, "poll");
                    } else {
                        String postJson = new Gson().toJson(postData);
                        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                        intent.putExtra("postDataJsonParam", postJson);
                        intent.putExtra("param_position", 0);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if(isActive()) {
                    // Only error code 400 shows a message; other failures are dropped without
                    // notice.
                    if (errorCode == 400) {
                        BasicErrorHandler.displayMessage(getActivity(), errorCode, message);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == AppConstants.REQUEST_TAKE_PHOTO) {
                // A camera result carries no data, so the photo is read from predefinedPicUri. The
                // field is then cleared so a later result cannot reuse it.
                intentCamera(predefinedPicUri);
                predefinedPicUri = null;
            }else if (requestCode == AppConstants.REQUEST_PICK_IMAGE) {
                intentImageGallery(data);
            }
        } else {
            // A cancelled capture deletes the temporary file the picker created. Every other
            // result that is not OK goes to the superclass.
            if(requestCode == AppConstants.REQUEST_TAKE_PHOTO && predefinedPicUri != null) {
                ImagePicker.getInstance().deleteTempFile(getActivity(), predefinedPicUri);
                predefinedPicUri = null;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void intentCamera(Uri uri) {
        Context context = getContext();
        // Camera and gallery both turn the URI into a file path; an empty path makes imageSelected
        // show the no-media dialog.
        String imagePath = ImageUtils.getRealPathFromURI(context, uri);
        imageSelected(imagePath);
    }

    private void intentImageGallery(Intent data) {
        Uri uri = data.getData();
        Context context = getContext();
        String imagePath = ImageUtils.getRealPathFromURI(context, uri);
        imageSelected(imagePath);
    }

    /**
     * Rebuilds currentUrl from type and itemId, loads it and records the screen view. Depends on
     * setData having been called.
     */
    public void loadUrl() {
        FragmentActivity activity = getActivity();
        currentUrl = type.getUrl(activity, itemId);
        refreshWebView();
        sendScreenView(currentUrl);
    }

    /**
     * A plain substring test, so a URL such as ".../signin?next=x" counts as a session refresh
     * wherever the text appears.
     */
    private boolean isRefreshSession(String url){
        if(url.contains("/signin") || url.contains("/logout")){
            return true;
        }
        return false;
    }

    /**
     * Returns true when the back press was used to step back in the web history, and false when
     * there is no history or no view yet.
     */
    public boolean onBackPressed(){
        if(webView != null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return  false;
    }

    /**
     * Does nothing before the view exists; otherwise reloads currentUrl as it is.
     */
    private void refreshWebView(){
        if(webView != null) {
            webView.loadUrl(currentUrl);
        }
    }

    /**
     * Asks for a new OAuth session and reloads currentUrl carrying the new sessionId. A failure
     * leaves the page as it is.
     */
    private void login(){
        if(isActive()) {
            Context context = getContext();
            LoginHandler.reLoginOAuth(context, new ApiCallbackOAuth() {
                @Override
                public void onSuccess(DataOAuth result) {
                    if(isActive()) {
                        String sessionId = result.getSessionId();
                        if (sessionId != null) {
                            String paramName = "sessionId";
                            // For example, session abc gives "sessionId=abc".
                            String searchValue = String.format("%1$s=%2$s", paramName, sessionId);
                            String url = updateSessionId(currentUrl, searchValue);
                            webView.loadUrl(url);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {}
            });
        }
    }

    /**
     * Replaces or appends the sessionId parameter. Example: "h/p?sessionId=old&x=1#f" becomes
     * "h/p?sessionId=new&x=1#f"; "h/p?a=1" becomes "h/p?a=1&sessionId=new"; "h/p" becomes
     * "h/p?sessionId=new". start is the first match of the text anywhere in the URL.
     */
    private String updateSessionId(String url, String paramValue) {

        String sessionParamName = "sessionId";
        int start = url.indexOf(sessionParamName);
        String returnValue;
        if(start != -1){
            String firstPart = url.substring(0, start);
            int end = url.indexOf("&", start);
            int fragmentStart = url.indexOf("#", start);
            // The old value ends at the next '&', or at '#' when that comes first or is the only
            // one found. With neither, everything from start to the end of the URL is replaced.
            if(end == -1 || (fragmentStart != -1 && fragmentStart < end)){
                end = fragmentStart;
            }

            if(end == -1){
                returnValue = String.format("%1$s%2$s", firstPart, paramValue);
            } else {
                String lastPart = url.substring(end);
                returnValue = String.format("%1$s%2$s%3$s", firstPart, paramValue, lastPart);
            }
        } else {
            String separator = url.contains("?") ? "&" : "?";
            returnValue = String.format("%1$s%2$s%3$s", url, separator, paramValue);
        }
        return returnValue;
    }

    /**
     * Bridge object exposed to page scripts as "app". Its methods run on a WebView background
     * thread, not the UI thread.
     */
    private class WebViewJavaScriptInterface {

        public WebViewJavaScriptInterface(){

        }

        @JavascriptInterface
        public void openFileChoose(final String itemId, final String jsFunctionSuccessName, final String jsFunctionErrorName) {
            final WebView view = WebViewFragment.this.webView;
            if (view == null) {
                return;
            }
            // The work is posted to the UI thread, where the URL check and the picker must run.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // A request is accepted only while the fragment is active and the current
                    // page's host matches the host of the configured web URL.
                    if (isActive() && isAppPage(view.getUrl())) {
                        WebViewFragment.this.webElementId = itemId;
                        WebViewFragment.this.jsFunctionSuccessName = jsFunctionSuccessName;
                        WebViewFragment.this.jsFunctionErrorName = jsFunctionErrorName;
                        showFileChooser();
                    }
                }
            });
        }
    }

    /**
     * Compares hosts without regard to case. A null or empty url, or one with no host, returns
     * false.
     */
    private boolean isAppPage(String url) {
        if (ObjectUtil.isNullOrEmpty(url)) {
            return false;
        }
        String pageHost = Uri.parse(url).getHost();
        String appHost = Uri.parse(AppConfigManager.getInstance().getWebUrl(getContext())).getHost();
        return pageHost != null && pageHost.equalsIgnoreCase(appHost);
    }

    /**
     * Handles window.open requests and the file chooser hook used by older WebView versions.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each new window gets its own WebView with JavaScript enabled and this same client,
            // so nested windows are handled the same way. It is handed back through the message's
            // transport.
            WebView newWebView = new WebView(view.getContext());
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.setWebChromeClient(this);
            newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        // File chooser callback used by older WebView versions
        public void openFileChooser (ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // The platform callback is completed with null at once, and the app's own picker flow
            // runs instead.
            uploadMsg.onReceiveValue(null);
            showFileChooser();
        }
    }

    /**
     * Only a Granted result opens the picker bottom sheet. onUri passes in the camera output URI;
     * the picked image comes back through onActivityResult.
     */
    private void showFileChooser(){
        PermissionManager.getInstance().requestPermission(this, DevicePermission.CameraAndStorage, new IPermissionResult() {
            @Override
            public void onRequestPermissionsResult(DevicePermissionRequest devicePermissionRequest) throws SecurityException {
                if(devicePermissionRequest == DevicePermissionRequest.Granted) {
                    ImagePicker.getInstance().openBottomSheet(getActivity(), getFragmentManager(), false, new IImage() {
                        @Override
                        public void onUri(Uri uri) {
                            predefinedPicUri = uri;
                        }

                        @Override
                        public void onCallbackManager(CallbackManager callbackManager) {

                        }

                        @Override
                        public void onFacebook(String url) {

                        }
                    });
                }
            }
        });
    }

    public WebViewApi.WebViewType getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * An empty path shows the no-media dialog. Otherwise the file is uploaded, and the spinner
     * stays until onUpdateImageDone or onUpdateImageFailed hides it.
     */
    private void imageSelected(final String imageLocalPath) {
        if(ObjectUtil.isNullOrEmpty(imageLocalPath)){
            //no image selected
            Context context = getContext();
            String message = getString(R.string.no_media_found);
            DialogNotification.getInstance().show(context, message);
        } else {
            showProgress();
            //upload
            Context context = getActivity();
            UploadImageHandler.uploadImage(context, imageLocalPath, new ApiCallback() {
                @Override
                public void onSuccess(Data result) {
                    if(isActive()) {
                        // The upload response's data is the server id of the image, which the save
                        // step needs.
                        String imageServerId = ((UploadImageResponse) result).getData();
                        onUploadImageTaskDone(imageLocalPath, imageServerId);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if(isActive()) {
                        onUpdateImageFailed();
                    }
                }
            });
        }
    }

    /**
     * Second step after the upload: the image's server id is saved together with the original
     * pixel size read from the local file.
     */
    private void onUploadImageTaskDone(String imageLocalPath, String imageServerId) {
        final Activity activity = getActivity();
        BitmapFactory.Options options = ImageUtils.getBitmapFactoryOptions(imageLocalPath);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // Both an unsuccessful HTTP response and a transport failure lead to onUpdateImageFailed,
        // and only while the fragment is active.
        SaveImageTask task = new SaveImageTask(activity, imageServerId, originalWidth, originalHeight, new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                if (isActive()) {
                    if (response.isSuccessful()) {
                        Data data = response.body();
                        onUpdateImageDone(activity, data);
                    } else {
                        onUpdateImageFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                if (isActive()) {
                    onUpdateImageFailed();
                }
            }
        });
        // The task is started by calling run() directly.
        task.run();
    }

    /**
     * Hides the spinner and reports success to the page. The stored avatar data is updated in
     * either branch.
     */
    private void onUpdateImageDone(Activity activity, Data data){
        hideProgress();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            refreshWebView();
        } else {
            String imageUrl = getImageUrl(data);
            if (!ObjectUtil.isNullOrEmpty(imageUrl)) {
                // Example: successFn, imageUrl u and element e give "javascript:successFn('u',
                // 'e');".
                String javascriptFunction = String.format("javascript:%1$s('%2$s', '%3$s');",
                        this.jsFunctionSuccessName, imageUrl, webElementId);
                webCallback(javascriptFunction);
            }else{
                onUpdateImageFailed();
            }
        }
        //update image in the preferences
        Preferences.setAvatarData(activity, data, null);
    }

    /**
     * Reports failure to the page by calling the error function with a fixed message and the
     * element id. Below JELLY_BEAN_MR1 it reloads the page instead.
     */
    private void onUpdateImageFailed(){
        hideProgress();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            refreshWebView();
        } else {
            String error = "Unable to upload Photo. Please try again.";
            String javascriptFunction = String.format("javascript:%1$s('%2$s', '%3$s');",
                    this.jsFunctionErrorName, error, webElementId);
            webCallback(javascriptFunction);
        }
    }

    /**
     * Posting queues the javascript: load on the WebView's thread so it runs after the current
     * work.
     */
    private void webCallback(final String webCallback){
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(webCallback);
            }
        });
    }

    /**
     * Follows data, external, account, avatar and takes the small image URL. Returns null as soon
     * as any step is missing.
     */
    private String getImageUrl(Data data) {
        String imageUrl = null;
        if (data != null) {
            Data.ExternalData externalData = data.getExternal();
            if (externalData != null) {
                AccountBasicsData profileData = externalData.getAccount();
                if (profileData != null) {
                    AvatarData avatarData = profileData.getAvatar();
                    if (avatarData != null) {
                        imageUrl = avatarData.getSmall();
                    }
                }
            }
        }
        return imageUrl;
    }

    /**
     * Sends events only for the group-related page types, never for sign-in or logout URLs, and
     * only when the URL maps to a known event.
     */
    private void logGoogleAnalytics(String url){
        if (!isRefreshSession(url)) {
            if (type == WebViewApi.WebViewType.ALL_GROUPS ||
                    type == WebViewApi.WebViewType.MY_GROUPS ||
                    type == WebViewApi.WebViewType.CREATE_GROUP ||
                    type == WebViewApi.WebViewType.VIEW_GROUP ||
                    type == WebViewApi.WebViewType.VIEW_GROUP_ABOUT ||
                    type == WebViewApi.WebViewType.VIEW_GROUP_MEMBERS) {
                AnalyticsEvent event = AnalyticsEvent.getWebViewEvent(url);
                if (event != AnalyticsEvent.Unknown) {
                    String category = event.getCategory();
                    String action = event.getAction();
                    String label = event.getLabel();
                    String screen = getString(R.string.GA_SCREEN_WEB_VIEW_GROUPS);
                    GAManager.getInstance().sendEvent(category, action, label, screen);
                }
            }
        }
    }

    /**
     * Maps the URL path to a screen name, for example "/group/42" to groups, "/account/settings"
     * to settings and "/map" to map. Anything else, including an empty path, counts as other.
     */
    private void sendScreenView(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            String groupsPath = "/group";
            String accountSettingsPath = "/account/settings";
            String mapPath = "/map";
            int screenNameId;
            if (ObjectUtil.isNullOrEmpty(path)) {
                screenNameId = R.string.GA_SCREEN_WEB_VIEW_OTHER;
            } else {
                if (path.startsWith(groupsPath)) {
                    screenNameId = R.string.GA_SCREEN_WEB_VIEW_GROUPS;
                } else if (path.startsWith(accountSettingsPath)) {
                    screenNameId = R.string.GA_SCREEN_WEB_VIEW_SETTINGS;
                } else if (path.startsWith(mapPath)) {
                    screenNameId = R.string.GA_SCREEN_WEB_VIEW_MAP;
                } else {
                    screenNameId = R.string.GA_SCREEN_WEB_VIEW_OTHER;
                }
            }
            String screenName = getString(screenNameId);
            GAManager.getInstance().sendScreen(screenName);
        }catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }
}
