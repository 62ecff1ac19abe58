/*
 * Carries out a confirmed deletion. It opens a loading dialog on the gallery, captures the current
 * photo's image URL and then deletes that photo's Firestore document. On success,
 * DocumentDeleteSuccessListener continues with the URL; on failure, DocumentDeleteFailureListener
 * takes over. The dialog is stored in the gallery's progressDialog so that whichever listener ends
 * the chain can dismiss it.
 */
package com.mivedor.quinceanera.Photos;

import android.app.Dialog;

import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

class DeleteOptionListener implements OnDialogClickListener {
    final DeleteClickListener deleteListener;

    DeleteOptionListener(DeleteClickListener deleteClickListener) {
        this.deleteListener = deleteClickListener;
    }

    @Override
    public void onClick(String text, int which) {
        // Position 0 is the only option offered: the delete entry.
        if (which == 0) {
            deleteListener.photosGallery.progressDialog = new Dialog(deleteListener.photosGallery);

            deleteListener.photosGallery.helper.showLoadingDialog("Eliminando la foto", "Deleting the photo", "Excluindo a foto",
                    deleteListener.photosGallery.progressDialog,
                    deleteListener.photosGallery.getBaseContext());

            // The URL is read now, while photoIndex still points at this photo, because the lists
            // are shrunk before the stored file is deleted.
            String photoUrl = deleteListener.photosGallery.photos.get(deleteListener.photosGallery.photoIndex).get("image").toString();

            deleteListener.photosGallery.firestore.collection("events")
                    .document("event"+deleteListener.photosGallery.eventNumber).collection("photos")
                    .document("album" + deleteListener.photosGallery.albumNumber).collection("photos")
                    .document(deleteListener.photosGallery.photoIds.get(deleteListener.photosGallery.photoIndex)).delete()
                    .addOnSuccessListener(new DocumentDeleteSuccessListener(this, photoUrl))
                    .addOnFailureListener(new DocumentDeleteFailureListener(this));
        }
    }
}
