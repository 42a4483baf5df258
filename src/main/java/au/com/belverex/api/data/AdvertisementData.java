/*
 * Holds one advertisement: its advertiser plus the label and link for its call-to-action button.
 */
package au.com.belverex.api.data;

public class AdvertisementData {
    private Advertiser advertiser;
    private String buttonName;
    private String buttonLink;

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getButtonLink() {
        return buttonLink;
    }
}
