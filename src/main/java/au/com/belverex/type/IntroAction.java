/*
 * Two intro screen actions, each holding the fixed label that getLabel returns.
 */
package au.com.belverex.type;

public enum IntroAction {

    SKIP("Skip"), GET_STARTED("Get started");

    final String label;

    IntroAction(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
