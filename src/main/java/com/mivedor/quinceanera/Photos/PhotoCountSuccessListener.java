/*
 * Completes a successful deletion. It closes the loading dialog, removes the photo from the
 * gallery's parallel photos and photoIds lists and refreshes the adapter. It then deletes the
 * stored image file and publishes the updated lists as the activity result. Finally the gallery
 * shows a neighbouring photo, or closes when no photos remain.
 */
package com.mivedor.quinceanera.Photos;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

class PhotoCountSuccessListener implements OnSuccessListener<Void> {
    final DocumentDeleteSuccessListener documentDelete;

    PhotoCountSuccessListener(DocumentDeleteSuccessListener documentDeleteSuccessListener) {
        this.documentDelete = documentDeleteSuccessListener;
    }

    @Override
    public void onSuccess(Void task) {
        if (documentDelete.deleteOption.deleteListener.photosGallery.progressDialog != null)
            documentDelete.deleteOption.deleteListener.photosGallery.progressDialog.dismiss();
        documentDelete.deleteOption.deleteListener.photosGallery.helper.showSuccessToast("Has eliminado la foto",
                "You have deleted the photo", "Você excluiu uma foto", documentDelete.deleteOption.deleteListener.photosGallery.getBaseContext());

        // Update the UI
        documentDelete.deleteOption.deleteListener.photosGallery.photos.remove(documentDelete.deleteOption.deleteListener.photosGallery.photoIndex);
        // Both lists lose the same index, so entry i of photos still matches entry i of photoIds.
        documentDelete.deleteOption.deleteListener.photosGallery.photoIds.remove(documentDelete.deleteOption.deleteListener.photosGallery.photoIndex);
        documentDelete.deleteOption.deleteListener.photosGallery.adapter.refreshPhoto(documentDelete.deleteOption.deleteListener.photosGallery.photoIndex);

        // Delete the file
        documentDelete.deleteOption.deleteListener.photosGallery.storage.getReferenceFromUrl(documentDelete.photoUrl).delete()
                .addOnFailureListener(new PhotoDeleteFailureListener(this));

        // The result carries the shortened lists so the calling screen can replace its own copies.
        // It is set before a possible finish so that the caller still receives it.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("photosList", documentDelete.deleteOption.deleteListener.photosGallery.photos);
        returnIntent.putExtra("idsList", documentDelete.deleteOption.deleteListener.photosGallery.photoIds);
        documentDelete.deleteOption.deleteListener.photosGallery.setResult(Activity.RESULT_OK, returnIntent);

        // The overlay moves to the photo that took the deleted one's place (the one before, when
        // the last was deleted).
        if (documentDelete.deleteOption.deleteListener.photosGallery.photos.size() > 0) {
            // For example, deleting index 2 of three photos leaves a size of 2, and min(2, 1)
            // moves to index 1. Deleting index 0 keeps index 0.
            documentDelete.deleteOption.deleteListener.photosGallery.photoIndex = Math.min(documentDelete.deleteOption.deleteListener.photosGallery.photoIndex, documentDelete.deleteOption.deleteListener.photosGallery.photos.size() - 1);
            documentDelete.deleteOption.deleteListener.photosGallery.updatePhotoView();
        }

        // With no photos left there is nothing to show, and updatePhotoView would fail on an empty
        // list.
        if (documentDelete.deleteOption.deleteListener.photosGallery.photos.size() == 0) {
            documentDelete.deleteOption.deleteListener.photosGallery.finish();
        }
    }
}
