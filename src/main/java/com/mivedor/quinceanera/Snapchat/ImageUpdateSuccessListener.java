/*
 * Runs after an existing saved filter document updates: it stores the new image URL in filterMap,
 * making it the image the next save deletes, and clears the unsaved-changes flag.
 */
package com.mivedor.quinceanera.Snapchat;

import com.google.android.gms.tasks.OnSuccessListener;

class ImageUpdateSuccessListener implements OnSuccessListener<Void>
{
    final SnapchatSaveListener listener;
    final String imageUrl;

    ImageUpdateSuccessListener(SnapchatSaveListener listener, String imageUrl)
    {
        this.listener = listener;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess(Void aVoid)
    {
        listener.editor.filterMap.put("image", imageUrl);
        listener.editor.unsavedChangesFlag = 0;
    }
}
