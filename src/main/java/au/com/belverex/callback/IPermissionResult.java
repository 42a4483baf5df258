/*
 * Callback handed a DevicePermissionRequest result; implementations may throw SecurityException.
 */
package au.com.belverex.callback;

import au.com.belverex.type.DevicePermissionRequest;

public interface IPermissionResult {
    void onRequestPermissionsResult(DevicePermissionRequest request) throws SecurityException;
}
