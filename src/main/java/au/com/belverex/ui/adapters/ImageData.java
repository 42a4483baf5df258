/*
 * Holds two image URLs for one picture: getUrl picks the preferred one for display, and
 * getOriginalUrl gives the full one.
 */
package au.com.belverex.ui.adapters;

import au.com.belverex.utils.ObjectUtil;

public class ImageData {
    private String defaultUrl, originalUrl;

    public ImageData(String defaultUrl, String originalUrl) {
        this.defaultUrl = defaultUrl;
        this.originalUrl = originalUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getUrl() {
        // defaultUrl is used unless ObjectUtil.isNullOrEmpty flags it, in which case originalUrl
        // is returned.
        return !ObjectUtil.isNullOrEmpty(defaultUrl) ? defaultUrl : originalUrl;
    }
}
