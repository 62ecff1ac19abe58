/*
 * Handles a failed write of the purchase record. It still closes the progress dialog, restores the
 * purchase button and saves the bitmap to the gallery, then logs the error, so the image is kept
 * either way.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnFailureListener;

import com.mivedor.quinceanera.AppLog;

class SaveFailureListener implements OnFailureListener
{
    final SnapchatSaveListener listener;

    SaveFailureListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception error)
    {
        listener.editor.progressDialog.dismiss();
        listener.editor.helper.finishLoading(listener.editor.purchaseButton, listener.editor.purchaseProgressBar, 76, 218, 100);
        listener.editor.saveBitmapToGallery(listener.bitmap);
        AppLog.debug(listener.editor.logTag, "Error updating document:" + error);
    }
}
