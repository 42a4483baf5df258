/*
 * Part of the API stand-in (see ApiServer): address verification: location, letter, phone call, code.
 */
package au.com.belverex.stubserver;

final class VerificationEndpoints {
    private VerificationEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
