// Stand-in for Cloud Firestore (not served here): write sentinels, applied by the local store to
// the value already stored.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;


public abstract class FieldValue {
    abstract Object apply(Object old);

    public static FieldValue increment(long step) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                if (old instanceof Double) return (Double) old + step;
                return (old instanceof Number ? ((Number) old).longValue() : 0L) + step;
            }
        };
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                return Timestamp.now();
            }
        };
    }
}
