// Stand-in for Cloud Firestore (not served here): the entry point. One in-memory store per
// application process (see LocalStore), filled from the server's starting content.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Application owner;

    final LocalStore store = new LocalStore();

    public static synchronized FirebaseFirestore getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || owner != current) {
            instance = new FirebaseFirestore();
            owner = current;
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }
}
