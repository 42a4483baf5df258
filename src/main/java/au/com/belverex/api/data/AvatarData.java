/*
 * Holds small, medium and original URLs of one image; each getter returns the stored value after
 * passing it through ImageUtils.fixImageUrl.
 */
package au.com.belverex.api.data;

import au.com.belverex.utils.ImageUtils;

public class AvatarData {
    private String small;
    private String medium;
    private String original;

    public String getSmall() {
        return ImageUtils.fixImageUrl(small);
    }

    public String getMedium() {
        return ImageUtils.fixImageUrl(medium);
    }

    public String getOriginal() {
        return ImageUtils.fixImageUrl(original);
    }
}
