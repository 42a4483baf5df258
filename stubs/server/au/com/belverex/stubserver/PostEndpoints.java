/*
 * Part of the API stand-in (see ApiServer): posts and replies: create, edit, read, reply, delete, replies on/off, uploads.
 */
package au.com.belverex.stubserver;

final class PostEndpoints {
    private PostEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
