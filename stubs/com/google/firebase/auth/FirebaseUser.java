// Stand-in for Firebase Authentication's user (com.google.firebase:firebase-auth, not served by any
// registry here).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
