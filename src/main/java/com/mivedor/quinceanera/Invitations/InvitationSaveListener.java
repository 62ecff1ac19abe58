/*
 * Handles the finished upload of an invitation image, whose task result is the download URI. On
 * success it adds a purchase record to the event's "digital invitations" collection, then either
 * updates the invitation document named by invitationId and deletes its previous image, or adds a
 * new invitation document when invitationId is empty. The handler classes passed to these writes
 * reach the shared InvitationEditor through this listener and change fields such as editorState,
 * invitationId and invitationData. On failure it closes the saving dialog, restores the save
 * button and shows a localized error toast.
 */
package com.mivedor.quinceanera.Invitations;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Called when the invitation image upload finishes; stores the invitation in the event's documents
class InvitationSaveListener implements OnCompleteListener<Uri> {
    /**
     * Saved to the gallery by the purchase-record handlers.
     */
    final Bitmap bitmap;
    final InvitationEditor editor;


    InvitationSaveListener(InvitationEditor editor, Bitmap bitmap) {
        this.editor = editor;
        this.bitmap = bitmap;
    }

    @Override
    public void onComplete(Task<Uri> task) {
        Map<String, Object> document;
        if (task.isSuccessful()) {
            // The same download URL string is written under "image" in each document this method
            // creates or updates.
            final String imageUrl = task.getResult().toString();
            Map<String, Object> data = new HashMap<>();
            data.put("purchased", true);
            data.put("image", task.getResult().toString());
            data.put("date", FieldValue.serverTimestamp());
            // A separate purchase record is added on every successful upload, apart from the
            // invitation document itself; for eventNumber 7 the path is events/event7/digital
            // invitations.
            editor.firestore.collection("events").document("event"+
                    editor.eventNumber)
                    .collection("digital invitations")
                    .add(data)
                    .addOnSuccessListener(new SaveSuccessHandler(this))
                    .addOnFailureListener(new SaveFailureHandler(this));
            // Copies every image item in order, with no filtering.
            ArrayList<Map<String, Object>> imageData = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < editor.imageItems.size(); i++) {
                imageData.add(editor.imageItems.get(i));
            }
            // Skip the "[add]" placeholder entries
            ArrayList<Map<String, Object>> data1 = new ArrayList<Map<String, Object>>();
            // Entries with no "text" key are kept; for texts ["Hola", "[add]"] only the "Hola"
            // entry is saved.
            for (int i = 0; i < editor.textItems.size(); i++) {
                if (editor.textItems.get(i).get("text") != null && editor.textItems.get(i).get("text").toString().equals("[add]")) {
                    continue;
                }
                data1.add(editor.textItems.get(i));
            }
            // A non-empty id means the invitation document already exists, for example after
            // TextIdSuccessHandler stored it following a first add.
            if (editor.invitationId.length() > 0) {
                // Read before the update changes invitationData, and invitationData must hold an
                // "image" value here.
                final String oldImage1 = editor.invitationData.get("image").toString();
                editor.firestore.collection("events").document("event"+
                        editor.eventNumber).collection("digital invitations")
                        .document(editor.invitationId)
                        .update("texts", data1, "images", imageData, "saved", true,"image", task.getResult().toString(),
                                "date", FieldValue.serverTimestamp())
                        .addOnSuccessListener(new ImageSuccessHandler(this, imageUrl))
                        .addOnFailureListener(new UpdateFailureLogger(this));
                // The old image is deleted only when its URL does not contain "purchased", and the
                // delete starts without waiting for the update to finish.
                if (!oldImage1.contains("purchased")) {
                    editor.storage.getReferenceFromUrl(oldImage1).delete()
                            .addOnFailureListener(new ImageDeleteFailureLogger(this));
                }
            } else {

                document = new HashMap<>();
                document.put("texts", data1);
                document.put("images", imageData);
                // price and purchaseId are copied as they are, null if invitationData lacks them.
                document.put("price", editor.invitationData.get("price"));
                document.put("purchaseId", editor.invitationData.get("purchaseId"));
                document.put("saved", true);
                document.put("image", task.getResult().toString());
                document.put("date", FieldValue.serverTimestamp());
                editor.firestore.collection("events").document("event"+
                        editor.eventNumber)
                        .collection("digital invitations")
                        .add(document)
                        .addOnSuccessListener(new TextIdSuccessHandler(this, imageUrl))
                        .addOnFailureListener(new UpdateErrorLogger(this));
            }
        } else {
            editor.savingDialog.dismiss();
            // This branch restores the save button and progress, while the purchase-record
            // handlers restore the purchase button.
            editor.helper.finishLoading(editor.saveButton,
                    editor.saveProgress, 76, 218, 100);
            editor.helper.showErrorToast("Error al guardar la invitación",
                    "Error while saving the invitation",
                    "Erro ao salvar convite", editor.getBaseContext());
            AppLog.debug(editor.logTag, "Error updating document" + task.getException());
        }

    }
}
