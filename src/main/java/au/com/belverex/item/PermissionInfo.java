/*
 * Pairs a DevicePermission with the IPermissionResult callback tied to it. Both fields are final,
 * so each request keeps the same permission and callback for its whole life.
 */
package au.com.belverex.item;

import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.type.DevicePermission;

public class PermissionInfo {
    private final DevicePermission devicePermission;
    private final IPermissionResult permissionResult;

    public PermissionInfo(DevicePermission devicePermission, IPermissionResult permissionResult) {
        this.devicePermission = devicePermission;
        this.permissionResult = permissionResult;
    }

    public DevicePermission getDevicePermission() {
        return devicePermission;
    }

    public IPermissionResult getPermissionResult() {
        return permissionResult;
    }
}
