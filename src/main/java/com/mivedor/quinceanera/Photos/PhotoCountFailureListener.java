/*
 * Ends the deletion chain when the album's photo count could not be decremented. It closes the
 * dialog, shows an error toast and logs the exception, as a failed document delete does.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class PhotoCountFailureListener implements OnFailureListener {
    final DocumentDeleteSuccessListener documentDelete;

    PhotoCountFailureListener(DocumentDeleteSuccessListener documentDeleteSuccessListener) {
        this.documentDelete = documentDeleteSuccessListener;
    }

    @Override
    public void onFailure(Exception e) {
        if (documentDelete.deleteOption.deleteListener.photosGallery.progressDialog != null)
            documentDelete.deleteOption.deleteListener.photosGallery.progressDialog.dismiss();
        documentDelete.deleteOption.deleteListener.photosGallery.helper.showErrorToast("Error al eliminar la foto",
                "Photo deleting error", "Erro ao excluir foto",
                documentDelete.deleteOption.deleteListener.photosGallery.getBaseContext());
        // By this point the photo document is already deleted, but the local lists still hold the
        // photo and nothing is rolled back.
        AppLog.error(documentDelete.deleteOption.deleteListener.photosGallery.logTag, "Error deleting document", e);
    }
}
