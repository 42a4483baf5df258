/*
 * Part of the API stand-in (see ApiServer): web pages the app opens (groups, settings, map, help, terms).
 */
package au.com.belverex.stubserver;

final class WebEndpoints {
    private WebEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
