// Stand-in for Firestore's snapshot listener (com.google.firebase:firebase-firestore, not served by
// any registry here).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
