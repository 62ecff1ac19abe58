package com.mivedor.quinceanera.Photos;

import android.app.Dialog;

import ui.widget.dialog.sheet.action.menu.listener.OnDialogClickListener;

/**
 * Handles the confirmation choice. The image URL is read before the async chain starts, so the
 * later file request uses this photo's URL even if photoIndex changes meanwhile.
 */
class DeleteOptionListener implements OnDialogClickListener {
    final DeleteClickListener deleteListener;

    DeleteOptionListener(DeleteClickListener deleteClickListener) {
        this.deleteListener = deleteClickListener;
    }

    @Override
    public void onItemClick(String text, int which) {
        if (which == 0) {
            deleteListener.photosGallery.progressDialog = new Dialog(deleteListener.photosGallery);

            deleteListener.photosGallery.helper.showLoadingDialog("Eliminando la foto", "Deleting the photo", "Excluindo a foto",
                    deleteListener.photosGallery.progressDialog,
                    deleteListener.photosGallery.getBaseContext());

            String photoUrl = deleteListener.photosGallery.photos.get(deleteListener.photosGallery.photoIndex).get("image").toString();

            deleteListener.photosGallery.firestore.a("events")
                    .E("event"+deleteListener.photosGallery.eventNumber).f("photos")
                    .E("album" + deleteListener.photosGallery.albumNumber).f("photos")
                    .E(deleteListener.photosGallery.photoIds.get(deleteListener.photosGallery.photoIndex)).g()
                    .addOnSuccessListener(new DocumentDeleteSuccessListener(this, photoUrl))
                    .addOnFailureListener(new DocumentDeleteFailureListener(this));
        }
    }
}
