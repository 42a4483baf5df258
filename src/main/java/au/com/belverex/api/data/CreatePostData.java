/*
 * Response wrapper returning the created post as its data payload.
 */
package au.com.belverex.api.data;

public class CreatePostData extends Data {
    private PostData data;

    public PostData getData() {
        return data;
    }
}
