/*
 * Success handler for adding a new invitation document. It records the link, the link image and
 * the new document id on currentInvitation, ends the loading UI, clears the unsaved flag and shows
 * the add layout.
 */
package com.mivedor.quinceanera.Administration;

import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

class SaveSuccessListener implements OnSuccessListener<DocumentReference> {
    final BranchLinkCallback callback;
    final String link;
    SaveSuccessListener(final BranchLinkCallback callback, final String link){
        this.callback = callback;
        this.link = link;
    }

    @Override
    public void onSuccess(DocumentReference documentReference) {
                        callback.invite.currentInvitation.put("link",link);
                        callback.invite.currentInvitation.put("linkImage",callback.imageUrl);
                        // With the id stored, the next save of this invitation updates this
                        // document instead of adding another.
                        callback.invite.currentInvitation.put("id",documentReference.getId());
                        callback.invite.progressDialog.dismiss();
                        callback.invite.utils.finishLoading(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
                        callback.invite.utils.showSuccessToast("Has guardado la invitación","You have saved the invitation", "Você salvou convite",callback.invite.getBaseContext());
                        // Cleared only after the write succeeded, so a failed save keeps the save
                        // button active.
                        callback.invite.hasUnsavedChanges = false;
                        // Reveals the layout that newInvitation hid while the invitation was new.
                        callback.invite.addLayout.setVisibility((View.VISIBLE));
                    }
}
