/*
 * Response wrapper that extends Data and carries one ReplyData payload.
 */
package au.com.belverex.api.data;

public class PostReplyResponse extends Data {

    private ReplyData data;

    public ReplyData getData() {
        return data;
    }
}
