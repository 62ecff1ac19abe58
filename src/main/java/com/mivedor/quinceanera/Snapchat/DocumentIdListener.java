package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.l;

/**
 * Stores the value from the new document reference in filterId. Once it is non-empty, later saves
 * take the update path.
 */
class DocumentIdListener implements OnSuccessListener<l>
{
    final SnapchatSaveListener listener;

    DocumentIdListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSuccess(l docReference)
    {
        listener.editor.filterId = docReference.l();
        listener.editor.unsavedChanges = 0;
    }
}
