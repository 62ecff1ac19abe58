package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

/**
 * Stores documentReference.getId() as invitationId, so later saves update this document instead of
 * creating another.
 */
class TextIdSuccessHandler implements OnSuccessListener<DocumentReference> {
    private final InvitationSaveListener listener;
    TextIdSuccessHandler(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        listener.editor.invitationId = documentReference.getId();
        listener.editor.editorState = 0;
    }
}
