/*
 * Failure listener for adding a new invitation document; it only logs the error, so invitationId
 * stays empty and the next save tries to add again.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class UpdateErrorLogger implements OnFailureListener {
    private final InvitationSaveListener listener;
    UpdateErrorLogger(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onFailure(Exception e) {
        AppLog.debug(listener.editor.logTag, "Error updating document:"+ e);
    }
}
