/*
 * Logs a failed update of an existing saved filter document; filterMap keeps the old image URL and
 * the unsaved-changes flag stays as it was.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnFailureListener;

import com.mivedor.quinceanera.AppLog;

class UpdateFailureListener implements OnFailureListener
{
    final SnapchatSaveListener listener;

    UpdateFailureListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception error)
    {
        AppLog.debug(listener.editor.logTag, "Error updating document" + error);
    }
}
