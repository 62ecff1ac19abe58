/*
 * Ends the deletion chain when the photo's Firestore document could not be deleted. It closes the
 * loading dialog, shows an error toast and logs the exception, and it leaves the gallery lists
 * untouched.
 */
package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class DocumentDeleteFailureListener implements OnFailureListener {
    final DeleteOptionListener deleteOption;

    DocumentDeleteFailureListener(DeleteOptionListener deleteOptionListener) {
        this.deleteOption = deleteOptionListener;
    }

    @Override
    public void onFailure(Exception e) {
        // The null check covers the case where the dialog field was never set.
        if (deleteOption.deleteListener.photosGallery.progressDialog != null)
            deleteOption.deleteListener.photosGallery.progressDialog.dismiss();
        deleteOption.deleteListener.photosGallery.helper.showErrorToast("Error al eliminar la foto", "Photo deleting error",
                "Erro ao excluir foto",
                deleteOption.deleteListener.photosGallery.getBaseContext());
        AppLog.error(deleteOption.deleteListener.photosGallery.logTag, "Error deleting document", e);
    }
}
