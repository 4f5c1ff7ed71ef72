// Stand-in for Firestore's document snapshot (com.google.firebase:firebase-firestore, not served by
// any registry here): a copy of one document of the in-memory store as it was when read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    private final String path;
    /** Null when the document does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** The value of a field (a dotted path reaches into maps), or null. */
    public Object get(String field) {
        return data != null ? FirebaseFirestore.valueAt(data, field) : null;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }
}
