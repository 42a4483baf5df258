/*
 * Part of the API stand-in (see ApiServer): account access: registration, password reset, address look-up.
 */
package au.com.belverex.stubserver;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
