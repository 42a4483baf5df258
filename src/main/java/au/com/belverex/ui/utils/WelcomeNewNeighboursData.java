/*
 * Holds one welcome-new-neighbours entry as three final strings, set once by the constructor and
 * read back unchanged through the getters.
 */
package au.com.belverex.ui.utils;

/**
 * Welcome new neighbours page content.
 */
public class WelcomeNewNeighboursData {
    private final String image;
    private final String name;
    private final String from;

    /**
     * Stores the arguments as given with no checks, so a null passes straight through to its
     * getter.
     */
    public WelcomeNewNeighboursData(String image, String name, String from) {
        this.image = image;
        this.name = name;
        this.from = from;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getFrom() {
        return from;
    }
}
