/*
 * Part of the API stand-in (see ApiServer): notifications: lists, read marks, details, organisations.
 */
package au.com.belverex.stubserver;

final class NotificationEndpoints {
    private NotificationEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
