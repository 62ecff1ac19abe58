// Stand-in for Cloud Storage for Firebase (not served here): files are kept in a local folder of
// the application process; download URLs are file URLs that Picasso loads.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import com.google.firebase.firestore.LocalStore;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static Application owner;

    final File root = LocalStore.storageRoot();

    public static synchronized FirebaseStorage getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || owner != current) {
            instance = new FirebaseStorage();
            owner = current;
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The reference that a download URL of this storage points at. */
    public StorageReference getReferenceFromUrl(String url) {
        String path = android.net.Uri.parse(url).getPath();
        String rootPath = root.getAbsolutePath();
        if (path == null || !path.startsWith(rootPath)) {
            throw new IllegalArgumentException("Not a URL of this storage: " + url);
        }
        return getReference().child(path.substring(rootPath.length()));
    }
}
