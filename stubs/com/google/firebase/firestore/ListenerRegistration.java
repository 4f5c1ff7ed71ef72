// Stand-in for Firestore's listener registration (com.google.firebase:firebase-firestore, not served
// by any registry here). After remove() the listener gets no more snapshots.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
