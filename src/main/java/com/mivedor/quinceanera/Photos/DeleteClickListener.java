/*
 * Shows a confirmation action sheet for the gallery's current photo and passes the user's choice
 * to DeleteOptionListener, which starts the deletion chain. The listener keeps the gallery so that
 * the later listeners can reach its Firestore handle, its lists and its UI.
 */
package com.mivedor.quinceanera.Photos;

import android.graphics.Color;
import android.view.View;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;

import java.util.ArrayList;

class DeleteClickListener implements View.OnClickListener {
    /**
     * DeleteOptionListener reads the gallery through this field.
     */
    final PhotosGallery photosGallery;

    DeleteClickListener(PhotosGallery photosGallery) {
        this.photosGallery = photosGallery;
    }

    @Override
    public void onClick(View view) {
        ArrayList<String> options = new ArrayList<String>();
        options.add(photosGallery.helper.localize("Eliminar", "Delete", "Excluir", photosGallery.getBaseContext()));

        // The option list holds one entry, so DeleteOptionListener treats position 0 as the user
        // confirming the deletion.
        new AlertDialogBuilder(photosGallery, options)
                .setTitle(photosGallery.helper.localize("Eliminar la foto\n\n¿Seguro que quieres eliminar la foto?",
                        "Delete photo\n\nAre you sure you want to delete this photo?",
                        "Excluir foto\n\nTem certeza de que deseja excluir esta foto?",
                        photosGallery.getBaseContext()))
                .setCancelText(photosGallery.helper.localize("Cancelar", "Cancel", "Cancelar", photosGallery.getBaseContext()))
                .setTitleColor(Color.argb(255, 170, 170, 170))
                .setCancelColor(Color.argb(255, 21, 125, 249))
                .setItemColor(Color.argb(255, 251, 0, 73))
                .show(new DeleteOptionListener(this));
    }
}
