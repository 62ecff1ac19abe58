/*
 * Receives the result of fetching the uploaded background's download URL. On success it merges
 * that URL into the event's Firestore background image document and hands completion to
 * UploadSuccessListener or UploadFailureListener. Those listeners read this listener's adapter,
 * button and progress bar. On failure it clears the spinner, shows an error toast and logs the
 * exception.
 */
package com.mivedor.quinceanera.Purchase;

import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.quinceanera.AppLog;

import java.util.HashMap;
import java.util.Map;

class UploadCompleteListener implements OnCompleteListener<Uri> {

    /**
     * The button and spinner of the row that started the upload, kept for the follow-up listeners.
     */
    final Button button;
    final ProgressBar progressBar;

    final BackgroundAdapter adapter;

    UploadCompleteListener(BackgroundAdapter adapter, Button button, ProgressBar progressBar) {
        this.adapter = adapter;
        this.button = button;
        this.progressBar = progressBar;
    }

    @Override
    public void onComplete(@NonNull Task<Uri> task) {
        if (task.isSuccessful()) {
            Uri downloadUri = task.getResult();

            AppLog.debug(adapter.tag, "metadata: " + downloadUri);

            Map<String, Object> imageData = new HashMap<>();
            // Written with SetOptions.merge, so only the "image" field changes and other fields of
            // the document stay.
            imageData.put("image", task.getResult().toString());

            ((PurchaseBackground) adapter.context).firestore.collection("events").document("event" + ((PurchaseBackground) adapter.context).eventNumber).collection("images").document("background")
                    .set(imageData, SetOptions.merge())
                    .addOnSuccessListener(new UploadSuccessListener(this))
                    .addOnFailureListener(new UploadFailureListener(this));

        } else {
            // Reached when either the upload or the URL fetch failed.
            adapter.utils.finishLoading(button, progressBar, 255, 255, 255);
            adapter.utils.showErrorToast("Error al guardar la imagen", "Error while uploading the image", "Erro ao salvar a imagem", adapter.context);
            AppLog.error(adapter.tag, "Error updating document", task.getException());
        }
    }

}
