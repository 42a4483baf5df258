/*
 * Part of the API stand-in (see ApiServer): reactions to posts: thanks, favourites, blocking, reports.
 */
package au.com.belverex.stubserver;

final class ReactionEndpoints {
    private ReactionEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
