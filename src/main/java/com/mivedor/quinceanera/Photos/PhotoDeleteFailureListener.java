/*
 * Handles a failed deletion of the image file from Firebase Storage by logging it at debug level
 * only. By then the Firestore document and the count are already updated, and the user has already
 * seen the success toast.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class PhotoDeleteFailureListener implements OnFailureListener {
    final PhotoCountSuccessListener photoCount;

    PhotoDeleteFailureListener(PhotoCountSuccessListener photoCountSuccessListener) {
        this.photoCount = photoCountSuccessListener;
    }

    @Override
    public void onFailure(Exception e) {
        // The stored file could not be deleted
        AppLog.debug(photoCount.documentDelete.deleteOption.deleteListener.photosGallery.logTag, "photo deleting error:" + e);
    }
}
