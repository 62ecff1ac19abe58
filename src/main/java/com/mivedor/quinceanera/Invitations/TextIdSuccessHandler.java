package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.l;

/**
 * Stores documentReference.l() as invitationId, so later saves update this document instead of
 * creating another.
 */
class TextIdSuccessHandler implements OnSuccessListener<l> {
    private final InvitationSaveListener listener;
    TextIdSuccessHandler(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onSuccess(l documentReference) {
        listener.editor.invitationId = documentReference.l();
        listener.editor.editorState = 0;
    }
}
