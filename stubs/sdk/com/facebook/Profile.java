// Stand-in for com.facebook.Profile (Facebook SDK): the signed-in user's public profile. There is
// a current profile only after a successful sign-in (see login.LoginManager); setting it tells
// the live ProfileTrackers.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;
    private final Uri pictureUri;

    /** pictureUri may be null: then the profile has no picture. */
    public Profile(String id, String name, Uri pictureUri) {
        this.id = id;
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile;
        synchronized (Profile.class) {
            oldProfile = currentProfile;
            currentProfile = profile;
        }
        ProfileTracker.notifyProfileChanged(oldProfile, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The picture the sign-in setting names, whatever size is asked for; null when none. */
    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri;
    }
}
