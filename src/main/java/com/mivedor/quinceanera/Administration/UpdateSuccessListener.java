/*
 * Success handler for updating an existing invitation document. It mirrors the written fields onto
 * currentInvitation, ends the loading UI and clears the unsaved flag. The id is already present.
 */
package com.mivedor.quinceanera.Administration;

import com.google.android.gms.tasks.OnSuccessListener;

class UpdateSuccessListener implements OnSuccessListener<Void> {
    final BranchLinkCallback callback;
    final String link;
    UpdateSuccessListener(final BranchLinkCallback callback, final String link){
        this.callback = callback;
        this.link = link;
    }

    @Override
    public void onSuccess(Void aVoid) {
                        callback.invite.currentInvitation.put("link",link);
                        callback.invite.currentInvitation.put("linkImage",callback.imageUrl);
                        // Matches the "sent": false just written, so a following upload may delete
                        // this link image again.
                        callback.invite.currentInvitation.put("sent", false);
                        callback.invite.progressDialog.dismiss();
                        callback.invite.utils.finishLoading(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
                        callback.invite.utils.showSuccessToast("Has actualizado la invitación", "You have updated the invitation", "Você atualizou o convite",  callback.invite.getBaseContext());
                        // Cleared after success, so sending no longer warns about unsaved changes.
                        callback.invite.hasUnsavedChanges = false;
                    }
}
