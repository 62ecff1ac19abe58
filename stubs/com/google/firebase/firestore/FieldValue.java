// Stand-in for Cloud Firestore (not served here): write sentinels, applied by the local store to
// the value already stored.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    public static FieldValue increment(double step) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                return (old instanceof Number ? ((Number) old).doubleValue() : 0d) + step;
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

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
                for (Object element : (List<?>) LocalStore.resolve(null, Arrays.asList(elements))) {
                    if (!list.contains(element)) list.add(element);
                }
                return list;
            }
        };
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override
            Object apply(Object old) {
                List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
                list.removeAll((List<?>) LocalStore.resolve(null, Arrays.asList(elements)));
                return list;
            }
        };
    }

    public static FieldValue delete() {
        return new Delete();
    }

    static final class Delete extends FieldValue {
        @Override
        Object apply(Object old) {
            return null;
        }
    }
}
