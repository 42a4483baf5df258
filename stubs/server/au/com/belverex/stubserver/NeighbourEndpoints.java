/*
 * Part of the API stand-in (see ApiServer): neighbours: lists, filters, welcomes, interests.
 */
package au.com.belverex.stubserver;

final class NeighbourEndpoints {
    private NeighbourEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
