package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

/**
 * Stores documentReference.getId() as invitationId and the new image URL in invitationData, so
 * later saves update this document instead of creating another and delete this image as the old one.
 */
class TextIdSuccessHandler implements OnSuccessListener<DocumentReference> {
    private final InvitationSaveListener listener;
    private final String imageUrl;

    TextIdSuccessHandler(InvitationSaveListener listener, String imageUrl) {
        this.listener = listener;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        listener.editor.invitationId = documentReference.getId();
        listener.editor.invitationData.put("image", imageUrl);
        listener.editor.editorState = 0;
    }
}
