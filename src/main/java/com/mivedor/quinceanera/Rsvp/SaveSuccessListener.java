package com.mivedor.quinceanera.Rsvp;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.mivedor.quinceanera.AppLog;

class SaveSuccessListener implements OnSuccessListener<DocumentReference> {
    final String name;
    final int confirm;
    final RsvpAdapter adapter;

    SaveSuccessListener(RsvpAdapter adapter, int confirm, String name) { this.adapter = adapter; this.confirm = confirm; this.name = name; }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        AppLog.debug(adapter.logTag, "guestId2: " + adapter.guestId);
        if (adapter.guestId.length() > 5) {
            adapter.utils.showSuccessToast("Has guardado Rsvp", "You have saved the RSVP", "Você salvou o RSVP", adapter.context);
            if (confirm == 1) {
                ((Rsvp) adapter.context).notifyConfirmation(name, documentReference.getId());
            }
        } else {
            // First RSVP from this device: remember the new document id and mark it as its own agent
            adapter.utils.saveString("guestId", documentReference.getId(), adapter.context);
            adapter.guestId = documentReference.getId();
            ((Rsvp) adapter.context).loadGuests();
            adapter.db.collection("events").document("event" + adapter.eventNumber).collection("guests").document(adapter.guestId)
                    .update("agent", adapter.guestId)
                    .addOnSuccessListener(new UpdateSuccessListener(this))
                    .addOnFailureListener(new UpdateFailureListener(this));
        }
    }
}
