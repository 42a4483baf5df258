/*
 * Part of the API stand-in (see ApiServer): businesses: directory, details, follows, tracking, offers.
 */
package au.com.belverex.stubserver;

final class BusinessEndpoints {
    private BusinessEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
