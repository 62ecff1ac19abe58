// Stand-in for Cloud Firestore (not served here): a collection of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document() {
        return document(LocalStore.autoId());
    }

    /**
     * There is no path check here, while Firestore throws IllegalArgumentException when the path
     * names a collection.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference reference = document();
        firestore.store.set(reference.getPath(), data, false);
        return LocalStore.done(reference);
    }
}
