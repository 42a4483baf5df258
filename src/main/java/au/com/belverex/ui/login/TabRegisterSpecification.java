package au.com.belverex.ui.login;

import au.com.belverex.R;

/**
 * A tab in view pager.
 * Stores an ID and a string resource.
 */
public enum TabRegisterSpecification {
    /**
     * Reordering constants changes ordinal() and the order returned by values().
     */
    SIGN_UP(R.id.tabSignup, R.string.sign_up_caps),
    ADDRESS(R.id.tabAddress, R.string.address_caps),
    VERIFY_NOW(R.id.tabVerifyNow, R.string.verify_caps),
    WELCOME(R.id.tabIntroduce, R.string.welcome_caps),;

    private final int id;
    private final int stringResourceId;

    /**
     * resId is the tab header's view id, and stringResourceId is its title text.
     */
    private TabRegisterSpecification(int resId, int stringResourceId) {
        this.id = resId;
        this.stringResourceId = stringResourceId;
    }

    /**
     * int id for the tab header view
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * String resource for the tab header
     * @return the resource Id
     */
    public int getStringResourceId() {
        return stringResourceId;
    }
}
