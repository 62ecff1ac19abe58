/*
 * Handles a failed Firestore write of the background URL by clearing the row's spinner, showing a
 * localized error toast and logging the exception; it reaches the adapter and row views through
 * the UploadCompleteListener it was given.
 */
package com.mivedor.quinceanera.Purchase;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class UploadFailureListener implements OnFailureListener {

    final UploadCompleteListener completeListener;

    UploadFailureListener(UploadCompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        completeListener.adapter.utils.finishLoading(completeListener.button, completeListener.progressBar, 255, 255, 255);
        completeListener.adapter.utils.showErrorToast("Error al guardar la imagen", "Error while uploading the image", "Erro ao salvar a imagem", completeListener.adapter.context);
        AppLog.error(completeListener.adapter.tag, "Error updating document", e);
    }

}
