package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

/**
 * Stores the value from the new document reference in filterId. Once it is non-empty, later saves
 * take the update path.
 */
class DocumentIdListener implements OnSuccessListener<DocumentReference>
{
    final SnapchatSaveListener listener;

    DocumentIdListener(SnapchatSaveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DocumentReference docReference)
    {
        listener.editor.filterId = docReference.getId();
        listener.editor.unsavedChangesFlag = 0;
    }
}
