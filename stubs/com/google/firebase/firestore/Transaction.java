// Stand-in for Firestore's transaction (com.google.firebase:firebase-firestore, not served by any
// registry here): reads from the in-memory store and updates that are applied together when the
// function given to FirebaseFirestore.runTransaction returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    private final List<DocumentReference> updatedDocuments = new ArrayList<>();
    private final List<Map<String, Object>> updates = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return firestore.snapshot(documentRef.path);
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        updatedDocuments.add(documentRef);
        updates.add(data);
        return this;
    }

    /** Applies all updates, or none when one is for a missing document (NOT_FOUND). */
    void commit() throws FirebaseFirestoreException {
        for (DocumentReference documentRef : updatedDocuments) {
            firestore.checkExists(documentRef.path);
        }
        for (int i = 0; i < updates.size(); i++) {
            firestore.update(updatedDocuments.get(i).path, updates.get(i));
        }
    }
}
