/*
 * Gson maps the JSON strings "verified" and "unverified" to these constants.
 */
package au.com.belverex.type;

import com.google.gson.annotations.SerializedName;

public enum VerificationStatus {
    @SerializedName("verified") VERIFIED,
    @SerializedName("unverified") UNVERIFIED
}
