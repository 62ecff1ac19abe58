/*
 * Success listener for adding the purchase record: it closes the saving dialog, restores the
 * purchase button and saves the bitmap to the gallery.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

class SaveSuccessHandler implements OnSuccessListener<DocumentReference> {
    private final InvitationSaveListener listener;
    SaveSuccessHandler(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        listener.editor.savingDialog.dismiss();
        listener.editor.helper.finishLoading(listener.editor.purchaseButton,
                listener.editor.purchaseProgress, 76, 218, 100);
        listener.editor.saveImageToGallery(listener.bitmap);
        // editorState 0 and purchased true are set only on this success path, not by
        // SaveFailureHandler.
        listener.editor.editorState = 0;
        listener.editor.purchased = true;
    }
}
