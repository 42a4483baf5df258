/*
 * Immutable holder of three strings for one image, small, medium and original, all fixed by the
 * constructor.
 */
package au.com.belverex.api.data;

public class ImageItem {

    private final String medium;
    private final String original;
    private final String small;

    public ImageItem(String medium, String original, String small) {
        this.medium = medium;
        this.original = original;
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public String getOriginal() {
        return original;
    }

    public String getSmall() {
        return small;
    }

    @Override
    public String toString() {
        // Prints small first, then medium, then original, which differs from the constructor's
        // medium, original, small argument order.
        return "Small : " + small + " Medium : " + medium + " Original : " + original;
    }

}
