/*
 * Logs a failed deletion of a replaced filter image from storage; nothing else reacts, and the
 * save continues as if the delete had worked.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnFailureListener;

import com.mivedor.quinceanera.AppLog;

class DeleteImageFailureListener implements OnFailureListener
{
    final SnapchatSaveListener listener;

    DeleteImageFailureListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e)
    {
        AppLog.debug(listener.editor.logTag, "filter image deleting error:" + e);
    }
}
