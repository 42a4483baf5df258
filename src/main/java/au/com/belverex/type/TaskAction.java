/*
 * Two task action modes: Force, or the Default behaviour.
 */
package au.com.belverex.type;

public enum TaskAction {
    Force,
    Default
}
