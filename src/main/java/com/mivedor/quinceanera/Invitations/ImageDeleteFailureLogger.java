/*
 * Failure listener for deleting the previous invitation image from storage; it only writes a debug
 * log line under the editor's tag, with no retry and no message to the user.
 */
package com.mivedor.quinceanera.Invitations;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.AppLog;

class ImageDeleteFailureLogger implements OnFailureListener {
    private final InvitationSaveListener listener;
    ImageDeleteFailureLogger(InvitationSaveListener listener) { this.listener = listener; }

    @Override
    public void onFailure(Exception exception) {
        AppLog.debug(listener.editor.logTag, "invitation image deleting error:"+ exception);
    }
}
