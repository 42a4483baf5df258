/*
 * Part of the API stand-in (see ApiServer): events: lists, filters, areas, details, attendance.
 */
package au.com.belverex.stubserver;

final class EventEndpoints {
    private EventEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
