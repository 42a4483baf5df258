/*
 * Part of the API stand-in (see ApiServer): profiles: details, edits, member feeds, groups, avatar, Facebook.
 */
package au.com.belverex.stubserver;

final class ProfileEndpoints {
    private ProfileEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
