/*
 * Describes each kind of permission prompt: string resources for its dialog text, the manifest
 * permissions to request (which depend on the SDK level), and a preference flag recording that it
 * was asked before. getType maps a requested permission array back to the constant whose set it
 * equals, and setRequestedPermission uses it so the flags set match what was actually requested.
 */
package au.com.belverex.type;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import au.com.belverex.R;
import au.com.belverex.storage.PreferenceNameEnum;
import au.com.belverex.storage.Preferences;

import java.util.ArrayList;
import java.util.Arrays;

public enum DevicePermission {

    Camera(R.string.label_permission_camera_name, R.string.label_permission_camera_title, R.string.label_permission_camera_message, -1),
    CameraAndStorage(R.string.label_permission_camera_storage_name, R.string.label_permission_camera_storage_title, R.string.label_permission_camera_storage_message, -1),
    Contacts(R.string.label_permission_contacts_name, R.string.label_permission_contacts_title, R.string.label_permission_contacts_message, R.string.label_permission_change_later_settings),
    LocationPost(R.string.label_permission_location_name, R.string.label_permission_location_post_title, R.string.label_permission_location_post_message, R.string.label_permission_change_later_settings),
    LocationVerify(R.string.label_permission_location_name, R.string.label_permission_location_verify_title, R.string.label_permission_location_verify_message, R.string.label_permission_change_later_settings),
    Storage(R.string.label_permission_storage_name, R.string.label_permission_storage_title, R.string.label_permission_storage_message, -1);

    private final int nameResId;
    private final int titleResId;
    private final int messageResId;
    /**
     * -1 means there is no extra "change later in settings" sentence to append to the message.
     */
    private final int changeSettingsResId;

    DevicePermission(int nameResId, int titleResId, int messageResId, int changeSettingsResId) {
        this.nameResId = nameResId;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.changeSettingsResId = changeSettingsResId;
    }

    public String getName(Context context) {
        return context.getString(nameResId);
    }

    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    private String getMessage(Context context) {
        return context.getString(messageResId);
    }

    public String getMessageChangeInSettingsLater(Context context) {
        // Example: for Contacts the message and the change-later text are joined by one space,
        // while for Camera the bare message is returned.
        return changeSettingsResId == -1 ? getMessage(context) : String.format("%1$s %2$s", getMessage(context), context.getString(changeSettingsResId));
    }

    public String getMessageChangePermissionInSettings(Context context) {
        // The settings resource is used as a format string, with the permission's name filled into
        // it. The text follows the message after a blank line.
        String deviceSettings = String.format(context.getString(R.string.label_permission_settings), getName(context));

        return changeSettingsResId == -1
                ? String.format("%1$s\n\n%2$s", getMessage(context), deviceSettings)
                : String.format("%1$s %2$s\n\n%3$s", getMessage(context), context.getString(changeSettingsResId), deviceSettings);
    }

    /**
     * Returns dPermission unchanged when originalPermissions equals its own set. Otherwise it
     * returns the first other constant, in declaration order, whose set matches, or dPermission if
     * none does. Example: Camera passed with CAMERA, READ_EXTERNAL_STORAGE and
     * WRITE_EXTERNAL_STORAGE on a newer SDK gives CameraAndStorage. LocationPost and
     * LocationVerify share one set, so a location array passed with another constant resolves to
     * LocationPost.
     */
    public static DevicePermission getType(DevicePermission dPermission, final String[] originalPermissions) {
        final String[] permissions = DevicePermission.getPermissions(dPermission);
        if (!isSame(originalPermissions, permissions)) {
            DevicePermission[] dPermissions = DevicePermission.values();
            for (int i = 0; i < dPermissions.length; i++) {
                final DevicePermission dP = dPermissions[i];
                if(dP == dPermission) continue;

                final String[] ps = DevicePermission.getPermissions(dP);
                if(isSame(originalPermissions, ps)) {
                    dPermission = dP;
                    break;
                }
            }
        }

        return dPermission;
    }

    public static String[] getPermissions(DevicePermission devicePermission) {
        String[] permissions = null;

        switch (devicePermission) {
            case Camera:
                permissions = new String[]{Manifest.permission.CAMERA};
                break;
            case CameraAndStorage:
                // READ_EXTERNAL_STORAGE is only included on SDK levels above
                // ICE_CREAM_SANDWICH_MR1, so both the set and the getType matching vary by device.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case Contacts:
                permissions = new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
                break;
            case Storage:
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                break;
            case LocationPost:
            case LocationVerify:
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
        }

        return permissions;
    }

    public static boolean hasRequestedPermission(final Context context, final DevicePermission devicePermission) {
        boolean hasRequested = false;

        switch (devicePermission) {
            case Camera:
                hasRequested = Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CAMERA);
                break;
            case CameraAndStorage:
                // Either flag counts, so a prior camera-only or storage-only request makes this
                // combined prompt count as asked before.
                hasRequested = Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CAMERA) || Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_STORAGE);
                break;
            case Contacts:
                hasRequested = Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CONTACTS);
                break;
            case LocationPost:
            case LocationVerify:
                hasRequested = Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_LOCATION);
                break;
            case Storage:
                hasRequested = Preferences.getBoolean(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_STORAGE);
                break;
        }

        return hasRequested;
    }

    public static void setRequestedPermission(final Context context, DevicePermission devicePermission, final String[] originalPermissions) {
        final DevicePermission dP = DevicePermission.getType(devicePermission, originalPermissions);

        switch (dP) {
            case Camera:
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CAMERA, true);
                break;
            case CameraAndStorage:
                // Both flags are set, so later checks for Camera or Storage alone also report the
                // request.
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CAMERA, true);
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_STORAGE, true);
                break;
            case Contacts:
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_CONTACTS, true);
                break;
            case LocationPost:
            case LocationVerify:
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_LOCATION, true);
                break;
            case Storage:
                Preferences.put(context, PreferenceNameEnum.PERMISSION_REQUESTED_BEFORE_STORAGE, true);
                break;
        }
    }

    /**
     * Compares the two arrays as multisets, ignoring order: ["a","b"] and ["b","a"] are the same,
     * but ["a","a"] and ["a"] are not. Each matched pair is removed from copies, and the arrays
     * are the same only if both copies end up empty.
     */
    private static boolean isSame(final String[] array1, final String[] array2) {
        boolean isSame = true;

        ArrayList<String> list1 = new ArrayList<String>(Arrays.asList(array1));
        ArrayList<String> list2 = new ArrayList<String>(Arrays.asList(array2));

        final int size = list1.size();

        // Walking backwards means removing index i leaves the lower indices still to be visited
        // unchanged. The loop stops at the first item with no partner, since the result is then
        // already false.
        for (int i = size - 1; i >= 0; i--) {
            boolean same = false;

            String item1 = list1.get(i);
            for (int j = list2.size() - 1; j >= 0; j--) {
                String item2 = list2.get(j);

                if(item1.equals(item2)) {
                    same = true;
                    list1.remove(i);
                    list2.remove(j);
                    break;
                }
            }

            if(!same) break;
        }

        if(!list1.isEmpty() || !list2.isEmpty()) isSame = false;

        return isSame;
    }
}
