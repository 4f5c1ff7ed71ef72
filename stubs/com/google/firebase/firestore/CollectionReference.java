// Stand-in for Firestore's collection reference (com.google.firebase:firebase-firestore, not served
// by any registry here): a query over all documents of the collection in the in-memory store.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, Collections.emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }
}
