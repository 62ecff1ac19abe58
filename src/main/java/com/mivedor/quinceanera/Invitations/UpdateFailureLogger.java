/*
 * Failure listener for updating an existing invitation document; it only logs the error, leaving
 * invitationData and editorState unchanged.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class UpdateFailureLogger implements OnFailureListener {
    private final InvitationSaveListener listener;
    UpdateFailureLogger(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onFailure(Exception e) {
        AppLog.debug(listener.editor.logTag, "Error updating document" + e);
    }
}
