/*
 * Handles the reread of one liked photo for the Photos screen. If the read fails it logs the error
 * under that screen's tag; if it succeeds it replaces the cached map at the index of photoId in
 * the screen's photos list.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.AppLog;

class LikeRefreshListener implements OnCompleteListener<DocumentSnapshot> {

    final LikeUpdateListener listener;
    LikeRefreshListener(LikeUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (!task.isSuccessful()) {
            AppLog.error(listener.photos.tag, "Update likes failed.", task.getException());
        } else {
            listener.photos.photos.set(listener.photos.photoIds.indexOf(listener.photoId), task.getResult().getData());
        }
    }
}
