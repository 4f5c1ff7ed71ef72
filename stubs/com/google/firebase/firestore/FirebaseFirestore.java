// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry
// here): an in-memory document store in this process. It does the work of what the app calls:
// documents by collection and id, reads, set, update with dotted field paths, server timestamps
// and increments resolved on write, queries, transactions and document snapshot listeners. Tasks
// are the real play-services-tasks ones; snapshot listeners run on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document data by path ("collection/id"), ordered by path. Guards all store state. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, List<SnapshotRegistration>> snapshotListeners = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** The store keeps nothing on disk, so there are no settings to apply. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Runs function with a transaction while no other write can happen, then applies its
     * updates together. The task fails with what function threw, or with NOT_FOUND when an update
     * is for a missing document; then nothing is written.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        synchronized (documents) {
            try {
                Transaction transaction = new Transaction(this);
                TResult result = function.apply(transaction);
                transaction.commit();
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    DocumentSnapshot snapshot(String path) {
        synchronized (documents) {
            Map<String, Object> data = documents.get(path);
            @SuppressWarnings("unchecked")
            Map<String, Object> copy = data != null ? (Map<String, Object>) copy(data) : null;
            return new DocumentSnapshot(this, path, copy);
        }
    }

    void set(String path, Map<String, Object> data) {
        synchronized (documents) {
            @SuppressWarnings("unchecked")
            Map<String, Object> copy = (Map<String, Object>) copy(data);
            store(path, copy);
        }
    }

    /** Applies updates whose keys may be dotted paths into nested maps; other fields stay. */
    void update(String path, Map<String, Object> updates) throws FirebaseFirestoreException {
        synchronized (documents) {
            checkExists(path);
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) copy(documents.get(path));
            for (Map.Entry<String, Object> entry : updates.entrySet()) {
                setField(data, entry.getKey(), entry.getValue());
            }
            store(path, data);
        }
    }

    void checkExists(String path) throws FirebaseFirestoreException {
        synchronized (documents) {
            if (!documents.containsKey(path)) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
        }
    }

    /** The documents directly in collectionPath that pass every filter, ordered by id. */
    List<DocumentSnapshot> query(String collectionPath, List<Predicate<Map<String, Object>>> filters) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
                String path = entry.getKey();
                if (!path.startsWith(prefix)) break;
                if (path.indexOf('/', prefix.length()) >= 0) continue;
                boolean matches = true;
                for (Predicate<Map<String, Object>> filter : filters) {
                    matches = matches && filter.test(entry.getValue());
                }
                if (matches) {
                    result.add(snapshot(path));
                }
            }
        }
        return result;
    }

    /** The listener gets the document's current state, then its state after each change. */
    ListenerRegistration addSnapshotListener(String path, EventListener<DocumentSnapshot> listener) {
        synchronized (documents) {
            SnapshotRegistration registration = new SnapshotRegistration(path, listener);
            snapshotListeners.computeIfAbsent(path, k -> new ArrayList<>()).add(registration);
            registration.post(snapshot(path));
            return registration;
        }
    }

    private void store(String path, Map<String, Object> data) {
        Map<String, Object> old = documents.put(path, data);
        if (Objects.equals(old, data)) return;
        List<SnapshotRegistration> registrations = snapshotListeners.get(path);
        if (registrations == null) return;
        DocumentSnapshot snapshot = snapshot(path);
        for (SnapshotRegistration registration : registrations) {
            registration.post(snapshot);
        }
    }

    /** Sets a dotted field path, making the maps on the way; a FieldValue is resolved there. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(parts[i], child);
            }
            map = (Map<String, Object>) child;
        }
        String last = parts[parts.length - 1];
        map.put(last, value instanceof FieldValue
                ? ((FieldValue) value).apply(map.get(last)) : copy(value));
    }

    /** The value at a dotted field path, or null. */
    static Object valueAt(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /**
     * A value as the store keeps it: whole numbers as Long, other numbers as Double, maps and
     * lists copied, a FieldValue resolved as for a field that does not exist yet.
     */
    static Object copy(Object value) {
        if (value instanceof FieldValue) return ((FieldValue) value).apply(null);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    private final class SnapshotRegistration implements ListenerRegistration {
        private final String path;
        private final EventListener<DocumentSnapshot> listener;
        private volatile boolean removed;

        SnapshotRegistration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        void post(DocumentSnapshot snapshot) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (documents) {
                List<SnapshotRegistration> registrations = snapshotListeners.get(path);
                if (registrations != null) {
                    registrations.remove(this);
                }
            }
        }
    }
}
