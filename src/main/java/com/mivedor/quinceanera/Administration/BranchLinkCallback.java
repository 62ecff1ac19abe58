/*
 * Turns the Branch short-link result into a saved invitation in Firestore. On success it updates
 * the current invitation's document under events/event<eventNumber>/invitations when the
 * invitation has a non-empty "id"; otherwise it adds a new document. Either way it writes the
 * editor text, the image, the new link and the link image. The success and failure listeners then
 * update the activity's state and end its loading UI. On a link error it ends the same loading UI
 * directly.
 */
package com.mivedor.quinceanera.Administration;

import com.mivedor.quinceanera.AppLog;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Map;

class BranchLinkCallback implements Branch.BranchLinkCreateListener {
    /**
     * Activity whose fields are read and written here; the progress dialog, save button and
     * currentInvitation all belong to it.
     */
    final Invite invite;
    /**
     * Image URL that was given to the Branch object; it is stored as "linkImage" so a later upload
     * can find and delete it.
     */
    final String imageUrl;
    BranchLinkCallback(final Invite invite, final String imageUrl){
        this.invite = invite;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onLinkCreate(String url, BranchError error) {
        if (error == null) {
            AppLog.info("BRANCH SDK", "got my Branch link to share: " + url);
            // A non-empty "id" means the invitation was saved or selected before, so its document
            // is updated in place instead of being duplicated.
            if (invite.currentInvitation.get("id") != null && invite.currentInvitation.get("id").toString().length()>0) {
                // Updating also writes "sent" as false, so an edited invitation counts as unsent
                // again.
                invite.firestore.collection("events").document("event"+invite.eventNumber).collection("invitations").document(invite.currentInvitation.get("id").toString()).update("text", invite.userText.getText().toString(), "image", invite.currentInvitation.get("image").toString(), "link", url, "linkImage", imageUrl, "sent",false)
                        .addOnSuccessListener(new UpdateSuccessListener(this, url))
                        .addOnFailureListener(new UpdateFailureListener(this));
            } else {
                Map<String, Object> firestoreDocument = new HashMap<>();
                firestoreDocument.put("text", invite.userText.getText().toString());
                firestoreDocument.put("image", invite.currentInvitation.get("image"));
                firestoreDocument.put("link", url);
                firestoreDocument.put("linkImage", imageUrl);
                // "number" is the ordering key of the saved-invitations listener, which derives
                // nextNumber from it.
                firestoreDocument.put("number", invite.nextNumber);

                invite.firestore.collection("events").document("event" + invite.eventNumber).collection("invitations").add(firestoreDocument)
                        .addOnSuccessListener(new SaveSuccessListener(this,url))
                        .addOnFailureListener(new SaveFailureListener(this));
            }
        } else {
            // Error path: the same cleanup as the Firestore failure listeners, with no write
            // attempted.
            AppLog.info(invite.logTag, "branch error:"+error);
            invite.progressDialog.dismiss();
            invite.utils.finishLoading(invite.saveButton, invite.saveProgress, 76, 218, 100);
            invite.utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", invite.getBaseContext());
        }
    }
}
