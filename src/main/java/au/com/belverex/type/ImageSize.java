/*
 * Lists three image sizes as plain constants with no fields.
 */
package au.com.belverex.type;

public enum ImageSize {

    SMALL, MEDIUM, ORIGINAL
}
