/*
 * Runs after the photo document is gone. It decrements the album document's photosNumber by one
 * and hands the result to PhotoCountSuccessListener or PhotoCountFailureListener, passing the
 * image URL along for the file deletion.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;

class DocumentDeleteSuccessListener implements OnSuccessListener<Void> {
    final DeleteOptionListener deleteOption;
    final String photoUrl;

    DocumentDeleteSuccessListener(DeleteOptionListener deleteOptionListener, String photoUrl) {
        this.deleteOption = deleteOptionListener;
        this.photoUrl = photoUrl;
    }

    @Override
    public void onSuccess(Void task) {
        // FieldValue.increment(-1L) is applied by the server, so concurrent changes to the count
        // are added together rather than overwritten.
        deleteOption.deleteListener.photosGallery.firestore.collection("events")
                .document("event"+deleteOption.deleteListener.photosGallery.eventNumber).collection("photos")
                .document("album" + deleteOption.deleteListener.photosGallery.albumNumber)
                .update("photosNumber", FieldValue.increment(-1L)).addOnSuccessListener(new PhotoCountSuccessListener(this))
                .addOnFailureListener(new PhotoCountFailureListener(this));
    }
}
