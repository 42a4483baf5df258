// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the device's
// messaging token. The first getToken() makes it (a random UUID); it is then kept for the life
// of the process (callers reach it through getInstance() with no Context, so it is held in a
// static rather than in SharedPreferences).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
