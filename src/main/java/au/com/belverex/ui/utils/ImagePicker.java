package au.com.belverex.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.FragmentManager;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.callback.IImage;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.AccountImageBottomSheet;
import au.com.belverex.ui.AccountMenuBottomSheet;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that provides logic for picking an image.
 */
public class ImagePicker {

    /**
     * Singleton instance.
     */
    private static ImagePicker instance;

    /**
     * Stateless singleton; all state lives in the callbacks passed to each call.
     */
    private ImagePicker() {
    }

    /**
     * Grants access to this singleton.
     *
     * @return ImagePicker.
     */
    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /**
     * Opens Account Image bottom sheet.
     *
     * @param activity        activity we are coming from.
     * @param fragmentManager fragment manager.
     * @param enableFacebook  boolean telling if facebook integration should be shown or not.
     * @param imageCallback   callback for notifying that image been picked up.
     * @throws SecurityException provided for runtime permission handling.
     */
    public void openBottomSheet(final Activity activity, FragmentManager fragmentManager,
                                boolean enableFacebook, final IImage imageCallback) throws SecurityException {
        // A validImageCount of -1 switches the limit off, so the sheet always opens.
        this.openBottomSheet(activity, fragmentManager, 0, -1, enableFacebook, imageCallback);
    }

    /**
     * Opens bottom sheet with image selection. Provides option to validate open bottom sheet if there is number of picked images.
     *
     * @param activity        activity we are coming from.
     * @param fragmentManager fragment manager.
     * @param imageCount      number of selected images.
     * @param validImageCount number to validate against.
     * @param enableFacebook  boolean telling if facebook integration should be shown or not.
     * @param imageCallback   callback for notifying that image been picked up.
     */
    public void openBottomSheet(final Activity activity, FragmentManager fragmentManager,
                                int imageCount, int validImageCount,
                                boolean enableFacebook, final IImage imageCallback) {

        // Example: with imageCount 3 and validImageCount 3 the sheet does not open, and the user
        // sees label_only_upload_images formatted with 3.
        if (validImageCount == -1 || imageCount < validImageCount) {
            intentAccountImageBottomSheet(fragmentManager, enableFacebook, new ISimpleTask() {
                @Override
                public void onTaskRequestResult(TaskNotification taskNotification) {
                    // The sheet reports which source the user chose. Permissions are only
                    // requested after that choice.
                    checkPermission(taskNotification, activity, imageCallback);
                }
            });
        } else {
            String message = String.format(activity.getString(R.string.label_only_upload_images), validImageCount);
            DialogNotification.getInstance().show(activity, message);
        }
    }

    /**
     * Deletes temporary file from device.
     *
     * @param context context that is currently bein worked on.
     * @param file    file that is been deleted.
     */
    public void deleteTempFile(Context context, Uri file) {
        try {
            // Failures are logged and swallowed, so a Uri that is already gone or can't be deleted
            // never reaches the caller.
            context.getContentResolver().delete(file, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Check permission that allows to execute this permission.
     *
     * @param taskNotification
     * @param activity         activity we are coming from.
     * @param imageCallback    callback for notifying that image been picked up.
     */
    private void checkPermission(final TaskNotification taskNotification, final Activity activity, final IImage imageCallback) {
        // Facebook needs no device permission, so it skips the permission request.
        if (taskNotification == TaskNotification.FacebookImage) {
            intentFacebookLogin(activity, imageCallback);
        } else {
            // Every choice other than Camera, including ImageGallery, asks for storage only. The
            // camera also needs storage because the photo is written into a MediaStore entry.
            DevicePermission devicePermission = taskNotification == TaskNotification.Camera ? DevicePermission.CameraAndStorage : DevicePermission.Storage;

            PermissionManager.getInstance().requestPermission(activity, devicePermission, new IPermissionResult() {
                @Override
                public void onRequestPermissionsResult(DevicePermissionRequest permissionRequest) throws SecurityException {
                    // Any result other than Granted does nothing, and imageCallback is not called.
                    if (permissionRequest == DevicePermissionRequest.Granted) {
                        intentImage(taskNotification, activity, imageCallback);
                    }
                }
            });
        }
    }

    /**
     * Start background intent to get access to an Image from device. This could be executed either
     * from Camera or from the device gallery.
     *
     * @param taskNotification
     * @param activity         activity we are coming from.
     * @param imageCallback    callback for notifying that image been picked up.
     * @throws SecurityException provided for runtime permission handling.
     */
    private void intentImage(TaskNotification taskNotification, Activity activity, IImage imageCallback) throws SecurityException {
        switch (taskNotification) {
            case Camera:
                // A MediaStore entry is inserted before the camera starts so the camera writes
                // into it. The Uri goes to imageCallback at once, before any photo exists, so the
                // caller can later read it or pass it to deleteTempFile.
                Uri image = generatePredefinedUri(activity);
                intentCamera(activity, image);
                imageCallback.onUri(image);
                break;
            case ImageGallery:
                // The picked image comes back only through the activity's onActivityResult with
                // request code AppConstants.REQUEST_PICK_IMAGE. imageCallback is not called for
                // this path. Any other TaskNotification value does nothing.
                intentImageGallery(activity);
                break;
        }
    }

    /**
     * Starts Facebook intent.
     *
     * @param activity      activity we are coming from.
     * @param imageCallback callback for notifying that image been picked up.
     */
    private void intentFacebookLogin(final Activity activity, final IImage imageCallback) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String facebookToken = accessToken == null ? null : accessToken.getToken();

        // An existing token is refreshed first so it is current before it is passed on. If the
        // refresh fails, a full login runs instead.
        if (!ObjectUtil.isNullOrEmpty(facebookToken)) {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    imageCallback.onFacebook(accessToken.getToken());
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    facebookLogin(activity, imageCallback);
                }
            });
        } else {
            facebookLogin(activity, imageCallback);
        }
    }

    /**
     * Call for facebook login.
     *
     * @param activity      activity we are coming from.
     * @param imageCallback callback for notifying that image been picked up.
     */
    private void facebookLogin(final Activity activity, final IImage imageCallback) {
        // A new CallbackManager is made for each login and handed to the caller. The caller must
        // forward activity results to it, or the FacebookCallback below never runs.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        imageCallback.onCallbackManager(callbackManager);

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                String accessTokenString = accessToken == null ? null : accessToken.getToken();
                // A success without a token is treated as a failure and shown to the user as a
                // generic error.
                if (ObjectUtil.isNullOrEmpty(accessTokenString)) {
                    DialogNotification.getInstance().show(activity, activity.getString(R.string.label_oops_something_went_wrong));
                } else {
                    imageCallback.onFacebook(accessTokenString);
                }
            }

            // A cancelled login is silent and errors are only logged. In both cases imageCallback
            // hears nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Crashlytics.logException(e);
            }
        });

        List<String> permissionNeeds = new ArrayList<>();
        // Only the public_profile read permission is requested.
        permissionNeeds.add("public_profile");
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }

    /**
     * Open bottom sheet with Account Image options.
     *
     * @param fragmentManager fragment manager.
     * @param facebook        boolean telling if facebook integration should be shown or not.
     * @param simpleTask      callback for missing task.
     */
    private void intentAccountImageBottomSheet(FragmentManager fragmentManager, boolean facebook, ISimpleTask simpleTask) {
        String tag = AccountMenuBottomSheet.class.getName();
        AccountImageBottomSheet.newInstance(facebook, simpleTask).show(fragmentManager, tag);
    }

    /**
     * Starts background intent to pick up an image from device.
     *
     * @param activity activity we are coming from.
     */
    @RequiresPermission(allOf = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    private void intentImageGallery(Activity activity) {
        // Create Intent with ACTION_PICK action. The result will be in the Uri format.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Create Chooser, which will open internal android app chooser screen.
        String chooserName = "Select Picture";
        Intent chooser = Intent.createChooser(intent, chooserName);
        // The activity must match request code AppConstants.REQUEST_PICK_IMAGE in onActivityResult.
        // The camera path uses AppConstants.REQUEST_TAKE_PHOTO.
        activity.startActivityForResult(chooser, AppConstants.REQUEST_PICK_IMAGE);
    }

    /**
     * Start intent for an image to be performed in Camera and provides access to this image.
     *
     * @param activity activity we are coming from.
     * @param image    image that was taken.
     * @throws SecurityException provided for runtime permission handling.
     */
    @RequiresPermission(allOf = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    private void intentCamera(Activity activity, Uri image) throws SecurityException {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full image to the given Uri. The caller
        // should read the image from that Uri, not from the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, image);
        activity.startActivityForResult(cameraIntent, AppConstants.REQUEST_TAKE_PHOTO);
    }

    /**
     * Generates database Uri with context and image content values.
     *
     * @param context context we are coming from.
     * @return with newly created record place.
     */
    private Uri generatePredefinedUri(Context context) {
        // Inserts an empty entry, so every column takes the provider's defaults until the camera
        // writes the image.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    }
}
