/*
 * Describes an advertiser by id, display name, website and avatar, whose getters pass their image
 * URLs through ImageUtils.fixImageUrl.
 */
package au.com.belverex.api.data;

public class Advertiser {
    private String id;
    private String displayName;
    private String website;
    private AvatarData avatar;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getWebsite() {
        return website;
    }

    public AvatarData getAvatar() {
        return avatar;
    }
}
