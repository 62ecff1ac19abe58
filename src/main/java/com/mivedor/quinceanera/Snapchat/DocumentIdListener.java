package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

/**
 * Stores the new document's id in filterId and its image URL in filterMap. Once filterId is
 * non-empty, later saves take the update path and treat this image as the one to delete.
 */
class DocumentIdListener implements OnSuccessListener<DocumentReference>
{
    final SnapchatSaveListener listener;
    final String imageUrl;

    DocumentIdListener(SnapchatSaveListener listener, String imageUrl)
    {
        this.listener = listener;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess(DocumentReference docReference)
    {
        listener.editor.filterId = docReference.getId();
        listener.editor.filterMap.put("image", imageUrl);
        listener.editor.unsavedChangesFlag = 0;
    }
}
