// Stand-in for Firestore's query (com.google.firebase:firebase-firestore, not served by any registry
// here): the documents of one collection in the in-memory store that pass its filters.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<Map<String, Object>>> filters;

    Query(FirebaseFirestore firestore, String collectionPath,
          List<Predicate<Map<String, Object>>> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    /** Documents whose field equals value. */
    public Query whereEqualTo(String field, Object value) {
        Object wanted = FirebaseFirestore.copy(value);
        return where(data -> Objects.equals(FirebaseFirestore.valueAt(data, field), wanted));
    }

    /** Documents whose field equals one of values. */
    public Query whereIn(String field, List<? extends Object> values) {
        List<?> wanted = (List<?>) FirebaseFirestore.copy(values);
        return where(data -> wanted.contains(FirebaseFirestore.valueAt(data, field)));
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.query(collectionPath, filters)));
    }

    private Query where(Predicate<Map<String, Object>> filter) {
        List<Predicate<Map<String, Object>>> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, more);
    }
}
