/*
 * Lists four possible outcomes of a permission request as plain constants.
 */
package au.com.belverex.type;

public enum DevicePermissionRequest {

    AppSettings, Denied, Granted, None
}
