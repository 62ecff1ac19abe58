/*
 * Failure listener for adding the purchase record: it closes the saving dialog, restores the
 * purchase button and logs the error.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class SaveFailureHandler implements OnFailureListener {
    private final InvitationSaveListener listener;
    SaveFailureHandler(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onFailure(Exception e) {
        listener.editor.savingDialog.dismiss();
        listener.editor.helper.finishLoading(listener.editor.purchaseButton,
                listener.editor.purchaseProgress, 76, 218, 100);
        // The bitmap is saved to the gallery even though the record failed, but purchased is left
        // unchanged.
        listener.editor.saveImageToGallery(listener.bitmap);
        AppLog.debug(listener.editor.logTag, "Error updating document:"+ e);
    }
}
