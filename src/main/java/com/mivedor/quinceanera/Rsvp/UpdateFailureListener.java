package com.mivedor.quinceanera.Rsvp;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class UpdateFailureListener implements OnFailureListener {
    final SaveSuccessListener listener;

    UpdateFailureListener(SaveSuccessListener listener) { this.listener = listener; }

    @Override
    public void onFailure(Exception e) {
        listener.adapter.utils.showErrorToast("Error al actualizar RSVP", "RSVP updating error", "Erro ao atualizar o RSVP", listener.adapter.context);
        AppLog.error(listener.adapter.logTag, "Error updating document", e);
    }
}
