/*
 * Response wrapper whose data field is one PostData, returned as stored.
 */
package au.com.belverex.api.data;

public class SinglePostData extends Data {
    private PostData data;


    public PostData getData() {
        return data;
    }
}
