/*
 * Part of the API stand-in (see ApiServer): private messages: inbox, archive, threads, recipients.
 */
package au.com.belverex.stubserver;

final class MessageEndpoints {
    private MessageEndpoints() {
    }

    static void register(ApiServer s) {
    }
}
