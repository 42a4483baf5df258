/*
 * Five item state constants, with Valid set apart from four others.
 */
package au.com.belverex.type;

public enum ItemState {
    Invalid,
    MinimumLength,
    Required,
    StartWith,

    Valid
}
