/*
 * Part of the API stand-in (see ApiServer): feeds: suburb, nearby, my posts, favourites, leads forum, paging.
 */
package au.com.belverex.stubserver;

final class FeedEndpoints {
    private FeedEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
