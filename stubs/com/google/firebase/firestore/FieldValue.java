// Stand-in for Firestore's field value sentinels (com.google.firebase:firebase-firestore, not served
// by any registry here), resolved by the in-memory store when it writes the field.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public abstract class FieldValue {

    FieldValue() {
    }

    /** The field's new value, given its value before the write (null when it has none). */
    abstract Object apply(Object current);

    /** The time of the write. */
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                return Timestamp.now();
            }
        };
    }

    /** The field's number plus l; l itself when the field is missing or not a number. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                if (current instanceof Double) {
                    return ((Number) current).doubleValue() + l;
                }
                if (current instanceof Number) {
                    return ((Number) current).longValue() + l;
                }
                return l;
            }
        };
    }
}
