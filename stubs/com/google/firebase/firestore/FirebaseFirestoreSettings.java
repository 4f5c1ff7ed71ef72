// Stand-in for Firestore's settings (com.google.firebase:firebase-firestore, not served by any
// registry here). The in-memory store keeps nothing on disk, so the settings change nothing.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {

        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
