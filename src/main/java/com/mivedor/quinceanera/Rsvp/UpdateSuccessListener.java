package com.mivedor.quinceanera.Rsvp;

import com.google.android.gms.tasks.OnSuccessListener;

class UpdateSuccessListener implements OnSuccessListener<Void> {
    final SaveSuccessListener listener;

    UpdateSuccessListener(SaveSuccessListener listener) { this.listener = listener; }

    @Override
    public void onSuccess(Void aVoid) {
        listener.adapter.utils.showSuccessToast("Has actualizado RSVP", "You have updated the RSVP", "Você atualizou o RSVP", listener.adapter.context);
        if (listener.confirm == 1) {
            ((Rsvp) listener.adapter.context).notifyConfirmation(listener.name, listener.adapter.guestId);
        }
    }
}
