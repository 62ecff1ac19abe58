/*
 * Failure handler for updating an existing invitation document. It logs the error, dismisses the
 * dialog, restores the save button and shows an update-error toast.
 */
package com.mivedor.quinceanera.Administration;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class UpdateFailureListener implements OnFailureListener {
    final BranchLinkCallback callback;
    UpdateFailureListener(final BranchLinkCallback callback){
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
                        AppLog.info(callback.invite.logTag,"Error updating document"+e);
                        // The dialog was created by the save click that started this chain.
                        callback.invite.progressDialog.dismiss();
                        callback.invite.utils.finishLoading(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
                        // The toast wording differs from the add path so the user can tell an
                        // update failure from a save failure.
                        callback.invite.utils.showErrorToast("Error al actualizar la invitación", "Invitation updating error", "Erro ao atualizar o convite", callback.invite.getBaseContext());
                    }
}
