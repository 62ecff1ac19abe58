/*
 * Handles a successful Firestore write of the background URL by clearing the row's spinner and
 * showing a localized success toast, using the adapter and views held by the
 * UploadCompleteListener it was given.
 */
package com.mivedor.quinceanera.Purchase;

import com.google.android.gms.tasks.OnSuccessListener;

class UploadSuccessListener implements OnSuccessListener<Void> {

    final UploadCompleteListener completeListener;

    UploadSuccessListener(UploadCompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public void onSuccess(Void voidObj) {
        completeListener.adapter.utils.finishLoading(completeListener.button, completeListener.progressBar, 255, 255, 255);
        completeListener.adapter.utils.showSuccessToast("Has subido la imagen", "The image is uploaded", "Você fez upload de imagem", completeListener.adapter.context);
    }
}
