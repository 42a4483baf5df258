/*
 * Runs runtime permission requests for an Activity or Fragment and reports Granted, Denied or
 * AppSettings to an IPermissionResult. requestPermission answers at once when the platform is
 * older than Android M or nothing is missing. Otherwise it shows a settings dialog, or an
 * explanation dialog that leads to the system prompt, or for location verification goes straight
 * to the prompt. The host must forward its onRequestPermissionsResult here, which removes the
 * stored callback and turns the grant results into one outcome, with a toast on denial.
 */
package au.com.belverex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.item.PermissionInfo;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.ui.utils.DialogNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that runs runtime permission requests; the callback for each request is kept per
 * requesting Activity or Fragment until the result with request code
 * AppConstants.REQUEST_CODE_PERMISSIONS arrives.
 */
public class PermissionManager {

    /**
     * Created lazily on first use, without locking.
     */
    private static PermissionManager instance;
    /**
     * Keyed by the requesting Fragment when one is given, otherwise by the Activity. A second
     * request from the same requester before its result arrives replaces the first callback.
     */
    private final HashMap<Object, PermissionInfo> requestPermissionHashMap = new HashMap<>();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }

        return instance;
    }

    /**
     * The fragment is the map key and its activity is used for toasts, so this must be the same
     * fragment that was passed to requestPermission.
     */
    public void onRequestPermissionsResult(Fragment fragment, int requestCode, String permissions[], int[] grantResults) {
        onRequestPermissionsResult(fragment.getActivity(), fragment, requestCode, permissions, grantResults);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        onRequestPermissionsResult(activity, null, requestCode, permissions, grantResults);
    }

    /**
     * Results with any other request code are ignored, and nothing is reported if no callback was
     * stored for the requester. Any exception, including one from the callback, is caught and
     * shown as a generic error toast, which needs a non-null activity.
     */
    private void onRequestPermissionsResult(Activity activity, Fragment fragment, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == AppConstants.REQUEST_CODE_PERMISSIONS) {
            try {
                PermissionInfo permissionInfo;

                // Get call back for the relevant object
                if (fragment != null) {
                    // Removing the entry before reporting means each stored callback is answered
                    // at most once.
                    permissionInfo = removeCallback(fragment);
                } else {
                    permissionInfo = removeCallback(activity);
                }

                if (permissionInfo != null) {
                    DevicePermissionRequest requestResult;
                    // Non-null lists the permissions not granted; null means every returned
                    // permission was granted.
                    // An empty result means the prompt was dismissed, so nothing was granted.
                    String[] requiredPermissions = grantResults.length == 0
                            ? DevicePermission.getPermissions(permissionInfo.getDevicePermission())
                            : getRequiredPermissions(permissions, grantResults);

                    // Check if permission denied
                    if (requiredPermissions != null) {
                        requestResult = DevicePermissionRequest.Denied;

                        // Show toast
                        DevicePermission requestPermission = permissionInfo.getDevicePermission();
                        // The toast names the permission type that DevicePermission.getType picks
                        // for the denied subset.
                        showToastPermissionDenied(activity, requestPermission, requiredPermissions);
                    } else {
                        requestResult = DevicePermissionRequest.Granted;
                    }

                    permissionInfo.getPermissionResult().onRequestPermissionsResult(requestResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.label_something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Public so callers can drop a pending callback themselves; returns the removed entry, or null
     * if none was stored.
     */
    public PermissionInfo removeCallback(Object object) {
        return requestPermissionHashMap.remove(object);
    }

    /**
     * fragment.getActivity() is read here, so the fragment must be attached.
     */
    public void requestPermission(Fragment fragment, DevicePermission devicePermission, IPermissionResult result) {
        requestPermission(fragment.getActivity(), fragment, devicePermission, result);
    }

    public void requestPermission(Activity activity, DevicePermission devicePermission, IPermissionResult result) {
        requestPermission(activity, null, devicePermission, result);
    }

    private void requestPermission(Activity activity, Fragment fragment, DevicePermission devicePermission, IPermissionResult result) {
        // Below Android M, permissions are granted at install time, so Granted is reported at
        // once. Otherwise only the permissions not yet held go forward, and if none are missing,
        // Granted is reported without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result.onRequestPermissionsResult(DevicePermissionRequest.Granted);
        } else {
            String[] permissions = DevicePermission.getPermissions(devicePermission);
            permissions = getRequiredPermissions(activity, permissions);

            if (permissions == null) {
                result.onRequestPermissionsResult(DevicePermissionRequest.Granted);
            } else {
                // The rationale check runs only if this permission was requested before, as
                // recorded by setRequestedPermission. shouldShowRequestPermissionRationale also
                // returns false before the first request, which would otherwise look the same as a
                // permanent denial.
                boolean requested = DevicePermission.hasRequestedPermission(activity, devicePermission);
                List<String> showRequestPermissionRationale = requested ? getShowRequestPermissionRationale(activity, fragment, permissions) : null;

                // A non-null list means at least one missing permission shows no rationale after
                // an earlier request. That case is sent to the app settings dialog instead of the
                // system prompt.
                if (showRequestPermissionRationale != null) {
                    showRationaleDialogNotification(activity, devicePermission, permissions, result);
                } else {
                    // Location verification requests the permissions without an explanation dialog
                    if (devicePermission == DevicePermission.LocationVerify) {
                        requestActivityPermissions(activity, fragment, devicePermission, permissions, result);
                    } else {
                        showExplanationDialogNotification(activity, fragment, devicePermission, permissions, result);
                    }
                }
            }
        }
    }

    /**
     * The callback is stored before the system prompt appears so the result can find it. Fragment
     * requests go through Fragment.requestPermissions so the result reaches that fragment. The
     * permissions are then marked as requested for later rationale checks.
     */
    private void requestActivityPermissions(Activity activity, Fragment fragment, DevicePermission devicePermission, String[] permissions, IPermissionResult result) {
        PermissionInfo permissionInfo = new PermissionInfo(devicePermission, result);

        if (fragment != null) {
            requestPermissionHashMap.put(fragment, permissionInfo);
            fragment.requestPermissions(permissions, AppConstants.REQUEST_CODE_PERMISSIONS);
        } else {
            requestPermissionHashMap.put(activity, permissionInfo);
            ActivityCompat.requestPermissions(activity, permissions, AppConstants.REQUEST_CODE_PERMISSIONS);
        }

        DevicePermission.setRequestedPermission(activity, devicePermission, permissions);
    }

    /**
     * Allow leads to the system prompt with the callback stored. Deny reports Denied and shows a
     * toast without asking the system.
     */
    private void showExplanationDialogNotification(final Activity activity, final Fragment fragment, final DevicePermission devicePermission,
                                                   final String[] permissions, final IPermissionResult callback) {
        DevicePermission dialogRequestType = DevicePermission.getType(devicePermission, permissions);

        String title = dialogRequestType.getTitle(activity);
        String message = dialogRequestType.getMessageChangeInSettingsLater(activity);
        String okButtonText = activity.getString(R.string.label_allow_upper_case);
        String notNowText = activity.getString(R.string.label_deny_upper_case);

        DialogNotification.getInstance().show(activity, title, message, okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                requestActivityPermissions(activity, fragment, devicePermission, permissions, callback);
            }
        }, notNowText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                showToastPermissionDenied(activity, devicePermission, permissions);
                callback.onRequestPermissionsResult(DevicePermissionRequest.Denied);
            }
        });
    }

    /**
     * The settings button reports AppSettings and then opens the settings screen; no callback is
     * stored because no system result will follow. Not now reports Denied with a toast.
     */
    private void showRationaleDialogNotification(final Activity activity, final DevicePermission devicePermission,
                                                 final String[] permissions, final IPermissionResult callback) {
        DevicePermission dialogRequestType = DevicePermission.getType(devicePermission, permissions);

        String title = dialogRequestType.getTitle(activity);
        String message = dialogRequestType.getMessageChangePermissionInSettings(activity);
        String okButtonText = activity.getString(R.string.label_app_settings_upper_case);
        String notNowText = activity.getString(R.string.label_not_now_upper_case);

        DialogNotification.getInstance().show(activity, title, message, okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onRequestPermissionsResult(DevicePermissionRequest.AppSettings);
                ActivityUtil.getInstance().showSettings(activity);
            }
        }, notNowText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                showToastPermissionDenied(activity, devicePermission, permissions);
                callback.onRequestPermissionsResult(DevicePermissionRequest.Denied);
            }
        });
    }

    private void showToastPermissionDenied(Context context, DevicePermission devicePermission,
                                           String[] permissions) {
        DevicePermission dialogRequestType = DevicePermission.getType(devicePermission, permissions);
        showToastPermissionDenied(context, dialogRequestType);
    }

    /**
     * label_permission_denied is used as a format string, with the lower-cased permission name as
     * its argument.
     */
    private void showToastPermissionDenied(Context context, DevicePermission dialogRequestType) {
        String permissionName = dialogRequestType.getName(context);
        Toast.makeText(context, String.format(context.getString(R.string.label_permission_denied), permissionName.toLowerCase()),
                Toast.LENGTH_LONG).show();
    }

    /**
     * True below Android M; otherwise true only if every permission of the type is already held.
     */
    public boolean hasPermission(Context context, DevicePermission devicePermission) {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else {
            String[] permissions = DevicePermission.getPermissions(devicePermission);
            hasPermission = getRequiredPermissions(context, permissions) == null;
        }

        return hasPermission;
    }

    private boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean showRequestPermissionRationale(Activity activity, Fragment fragment, String permission) {
        if (fragment != null) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    /**
     * Pairs each permission with its result by index and stops at the shorter array. For example,
     * permissions {A, B} with results {GRANTED, DENIED} give {B}. Returns null when nothing is
     * denied.
     */
    private String[] getRequiredPermissions(String[] permissions, int[] grantResults) {
        List<String> requiredPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permissions[i]);
            }
        }

        return listToArray(requiredPermissions);
    }

    /**
     * Returns the permissions not yet granted, or null when all are held or the array is empty.
     */
    private String[] getRequiredPermissions(Context context, String[] permissions) {
        List<String> requiredPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (!hasPermission(context, permission)) {
                requiredPermissions.add(permission);
            }
        }

        return listToArray(requiredPermissions);
    }

    /**
     * Collects the permissions for which the system would show no rationale; null when a rationale
     * applies to every one.
     */
    private List<String> getShowRequestPermissionRationale(Activity activity, Fragment fragment, String[] permissions) {
        List<String> requiredPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (!showRequestPermissionRationale(activity, fragment, permission)) {
                requiredPermissions.add(permission);
            }
        }

        return requiredPermissions.isEmpty() ? null : requiredPermissions;
    }

    /**
     * Null stands for an empty list, so callers can test "all granted" with a null check.
     */
    private String[] listToArray(List<String> requiredPermissions) {
        String[] permissions;

        if (requiredPermissions.isEmpty()) {
            permissions = null;
        } else {
            permissions = new String[requiredPermissions.size()];
            permissions = requiredPermissions.toArray(permissions);
        }

        return permissions;
    }
}
