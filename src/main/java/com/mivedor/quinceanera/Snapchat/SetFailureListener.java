/*
 * Logs a failed creation of a new saved filter document; filterId stays empty, so the next save
 * tries to add a document again.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnFailureListener;

import com.mivedor.quinceanera.AppLog;

class SetFailureListener implements OnFailureListener
{
    final SnapchatSaveListener listener;

    SetFailureListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e)
    {
        AppLog.debug(listener.editor.logTag, "Error updating document:" + e);
    }
}
