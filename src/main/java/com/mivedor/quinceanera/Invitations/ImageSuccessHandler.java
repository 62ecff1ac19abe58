/*
 * Success listener for updating an existing invitation document: it stores the new image URL in
 * invitationData, so the next save deletes it as the old image, and sets editorState to 0.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnSuccessListener;

class ImageSuccessHandler implements OnSuccessListener<Void> {
    private final String imageUrl;
    private final InvitationSaveListener listener;

    ImageSuccessHandler(InvitationSaveListener listener, String imageUrl) {
        this.listener = listener;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess(Void aVoid) {
        listener.editor.invitationData.put("image", imageUrl);
        listener.editor.editorState = 0;
    }
}
