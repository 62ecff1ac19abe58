// Stand-in for Cloud Firestore (not served here): a document path of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return LocalStore.done(firestore.store.snapshot(this));
    }

    public Task<Void> set(Object data) {
        // Only a Map is accepted here and other objects throw ClassCastException, while Firestore
        // also writes plain Java objects by their fields.
        firestore.store.set(path, (Map<String, Object>) data, false);
        return LocalStore.done(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.store.set(path, (Map<String, Object>) data, options.merge);
        return LocalStore.done(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.store.update(path, data)) {
            return LocalStore.failed(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return LocalStore.done(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // A trailing field without a value is dropped silently here, while Firestore throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        firestore.store.delete(path);
        return LocalStore.done(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        LocalStore.Watch watch = new LocalStore.Watch(firestore.store, this, listener, null, null);
        firestore.store.watches.add(watch);
        watch.fire();
        return watch;
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        // The metadata option is ignored here.
        return addSnapshotListener(listener);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference && ((DocumentReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
