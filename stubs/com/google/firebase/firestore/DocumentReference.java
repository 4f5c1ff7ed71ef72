// Stand-in for Firestore's document reference (com.google.firebase:firebase-firestore, not served
// by any registry here): reads and writes one document of the in-memory store. set() is how tests
// and the start command put in the documents the backend would hold.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Succeeds also for a missing document, whose snapshot does not exist. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.snapshot(path));
    }

    /** Replaces the whole document with data, making it if missing. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.set(path, data);
        return Tasks.forResult(null);
    }

    /** Updates the given fields (dotted paths reach into maps); fails with NOT_FOUND if missing. */
    public Task<Void> update(Map<String, Object> data) {
        try {
            firestore.update(path, data);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** As update(Map) with field, value and further field, value pairs. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    /** The listener gets the current state on the main thread, then the state after each change. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.addSnapshotListener(path, listener);
    }
}
