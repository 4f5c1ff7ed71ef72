// Stand-in for Firestore's exception (com.google.firebase:firebase-firestore, not served by any
// registry here). Its message starts with the status, e.g. "NOT_FOUND: ...".
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
