/*
 * Groups attached images, as ImageItem entries, and attached documents, as plain strings, into two
 * separate lists.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class Attachments {
    private ArrayList<ImageItem> images;
    private ArrayList<String> documents;

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public ArrayList<String> getDocuments() {
        return documents;
    }
}
