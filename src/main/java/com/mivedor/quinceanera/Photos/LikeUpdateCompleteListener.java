/*
 * When a document read succeeds, replaces the cached map of the liked photo with the server's
 * data. The map is found by the photo id's position in photoIds rather than by photoIndex, because
 * the user may have scrolled in the meantime. A failed read is only logged.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.AppLog;

class LikeUpdateCompleteListener implements OnCompleteListener<DocumentSnapshot> {
    final LikeUpdateListener listener;

    LikeUpdateCompleteListener(LikeUpdateListener updateListener) {
        listener = updateListener;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            listener.gallery.photos.set(listener.gallery.photoIds.indexOf(listener.photoId), task.getResult().getData());
        }
        else {
            AppLog.error(listener.gallery.logTag, "Update likes failed.", task.getException());
        }
    }
}
