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
        AppLog.log(adapter.logTag, "guestId2: " + adapter.guestId);
        if (adapter.guestId.length() > 5) {
            adapter.utils.showSuccessToast("Has guardado Rsvp", "You have saved the RSVP", "Você salvou o RSVP", adapter.context);
            if (confirm == 1) {
                ((Rsvp) adapter.context).notifyConfirmation(name, documentReference.l());
            }
        } else {
            // First RSVP from this device: remember the new document id and mark it as its own agent
            adapter.utils.saveString("guestId", documentReference.l(), adapter.context);
            adapter.guestId = documentReference.l();
            ((Rsvp) adapter.context).loadGuests();
            adapter.db.a("events").E("event" + adapter.eventNumber).f("guests").E(adapter.guestId)
                    .w("agent", adapter.guestId)
                    .h(new UpdateSuccessListener(this))
                    .f(new UpdateFailureListener(this));
        }
    }
}
