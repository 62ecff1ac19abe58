// Stand-in for Cloud Firestore (not served here): a query over one collection of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    final List<Object[]> equalities;
    final List<Object[]> orders;
    final long limit;
    final Object[] startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> equalities,
                  List<Object[]> orders, long limit, Object[] startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalities = equalities;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(equalities);
        more.add(new Object[]{field, LocalStore.resolve(null, value)});
        return new Query(firestore, collectionPath, more, orders, limit, startAfter);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, equalities, more, limit, startAfter);
    }

    public Query limit(long count) {
        // No check is made on the count in this stub, unlike Firestore, which throws
        // IllegalArgumentException for a limit that is not positive.
        return new Query(firestore, collectionPath, equalities, orders, count, startAfter);
    }

    /** Starts after the given values of the orderBy fields. */
    public Query startAfter(Object... fieldValues) {
        Object[] cursor = new Object[fieldValues.length];
        for (int i = 0; i < fieldValues.length; i++) cursor[i] = LocalStore.resolve(null, fieldValues[i]);
        // This stub does not check the number of values. Firestore throws when there are more
        // values than orderBy clauses, but here any extra value is compared with the document id.
        return new Query(firestore, collectionPath, equalities, orders, limit, cursor);
    }

    public Task<QuerySnapshot> get() {
        return LocalStore.done(firestore.store.run(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        LocalStore.Watch watch = new LocalStore.Watch(firestore.store, null, null, this, listener);
        firestore.store.watches.add(watch);
        watch.fire();
        return watch;
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        // This stub ignores the MetadataChanges argument. In Firestore, INCLUDE also delivers
        // snapshots that differ only in their metadata.
        return addSnapshotListener(listener);
    }

    // ---- evaluation, used by LocalStore ----

    boolean matches(DocumentSnapshot snapshot) {
        for (Object[] equality : equalities) {
            String field = (String) equality[0];
            if (!snapshot.contains(field) || LocalStore.compareValues(snapshot.get(field), equality[1]) != 0) return false;
        }
        for (Object[] order : orders) {
            if (!snapshot.contains((String) order[0])) return false;
        }
        return true;
    }

    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        for (Object[] order : orders) {
            int c = LocalStore.compareValues(a.get((String) order[0]), b.get((String) order[0]));
            if (c != 0) return order[1] == Direction.DESCENDING ? -c : c;
        }
        int c = a.getId().compareTo(b.getId());
        return !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING ? -c : c;
    }

    int compareToCursor(DocumentSnapshot snapshot) {
        for (int i = 0; i < startAfter.length; i++) {
            int c;
            Direction direction = orders.isEmpty() ? Direction.ASCENDING : (Direction) orders.get(Math.min(i, orders.size() - 1))[1];
            if (i < orders.size()) {
                c = LocalStore.compareValues(snapshot.get((String) orders.get(i)[0]), startAfter[i]);
            } else {
                c = snapshot.getId().compareTo(String.valueOf(startAfter[i]));
            }
            if (c != 0) return direction == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }
}
