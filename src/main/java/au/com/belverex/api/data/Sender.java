/*
 * Holds only an avatar image for a sender, read through getAvatar.
 */
package au.com.belverex.api.data;

public class Sender {
    private ImageItem avatar;

    public ImageItem getAvatar() {
        return avatar;
    }
}
