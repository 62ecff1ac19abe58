/*
 * Failure handler for adding a new invitation document. It logs the error and ends the save by
 * dismissing the dialog, restoring the save button and showing an error toast.
 */
package com.mivedor.quinceanera.Administration;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class SaveFailureListener implements OnFailureListener {
    final BranchLinkCallback callback;
    SaveFailureListener(final BranchLinkCallback callback){
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
                        // The callback gives access to the activity, which owns the dialog, the
                        // button and the toast helper.
                        AppLog.info(callback.invite.logTag,"Error saving document:"+e);
                        // progressDialog was created by the save click that started this chain.
                        callback.invite.progressDialog.dismiss();
                        callback.invite.utils.finishLoading(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
                        callback.invite.utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", callback.invite.getBaseContext());
                    }
}
