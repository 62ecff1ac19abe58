/*
 * Runs once the purchase record is written. It closes the progress dialog, restores the purchase
 * button, saves the bitmap to the gallery and clears the unsaved-changes flag, which the failure
 * path leaves set.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

class SaveSuccessListener implements OnSuccessListener<DocumentReference>
{
    final SnapchatSaveListener listener;

    SaveSuccessListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DocumentReference docReference)
    {
        listener.editor.progressDialog.dismiss();
        listener.editor.helper.finishLoading(listener.editor.purchaseButton, listener.editor.purchaseProgressBar, 76, 218, 100);
        listener.editor.saveBitmapToGallery(listener.bitmap);
        listener.editor.unsavedChangesFlag = 0;
    }
}
