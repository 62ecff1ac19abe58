/*
 * Carries on the filter save once the upload of the filter image completes with its URL. On
 * success it first adds a purchase record, whose listeners close the progress UI and save the
 * bitmap to the gallery. It then builds the editable layout, with color layers split into top and
 * bottom lists plus the text layers. That layout either updates the editor's existing document and
 * deletes the previous image, or adds a new document whose id DocumentIdListener stores for later
 * saves. On a failed upload it restores the save button and shows an error toast.
 */
package com.mivedor.quinceanera.Snapchat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SnapchatSaveListener implements OnCompleteListener<Uri>
{
    final SnapchatEditor editor;
    final Bitmap bitmap;

    SnapchatSaveListener(final SnapchatEditor editor, final Bitmap bitmap)
    {
        this.editor = editor;
        this.bitmap = bitmap;
    }

    @Override
    public void onComplete(Task<Uri> task)
    {
        if (task.isSuccessful())
        {
            final HashMap<String, Object> backgroundMap = editor.getBackgroundColorMap();

            final String downloadUrl = task.getResult().toString();
            Map<String, Object> purchasedMap = new HashMap<>();
            purchasedMap.put("purchased", true);
            purchasedMap.put("background", backgroundMap);
            purchasedMap.put("image", task.getResult().toString());
            purchasedMap.put("date", FieldValue.serverTimestamp());

            // This write and the layout write below run independently, and only this one's
            // listeners close the progress dialog and restore the purchase button.
            editor.firestore.collection("events").document("event" + editor.eventNumber).collection("snapchat").add(purchasedMap).addOnSuccessListener(new SaveSuccessListener(this)).addOnFailureListener(new SaveFailureListener(this));

            List<Map<String, Object>> topList = new ArrayList<>();
            List<Map<String, Object>> bottomList = new ArrayList<>();

            for (int i = 0; i < editor.colorLayers.size(); i++)
            {
                // Any section other than "top" goes to the bottom list, and a layer without a
                // "section" value throws on toString.
                if (editor.colorLayers.get(i).get("section").toString().equals("top"))
                {
                    topList.add(editor.colorLayers.get(i));
                }
                else
                {
                    bottomList.add(editor.colorLayers.get(i));
                }
            }

            // Placeholder "[add]" texts are not saved
            List<Map<String, Object>> textsList = new ArrayList<>();
            AppLog.debug(editor.logTag, "textsList:" + editor.textLayers);
            for (int i = 0; i < editor.textLayers.size(); i++)
            {
                AppLog.debug(editor.logTag, "textsList i:" + String.valueOf(editor.textLayers.get(i)));
                if (editor.textLayers.get(i).get("text") == null || !editor.textLayers.get(i).get("text").toString().equals("[add]"))
                {
                    textsList.add(editor.textLayers.get(i));
                }
            }

            // A non-empty filterId means an earlier save already created the document, because
            // DocumentIdListener sets it after the first successful add.
            if (editor.filterId.length() > 0)
            {
                // Read before the update, because ImageUpdateSuccessListener replaces filterMap's
                // "image" with the new URL once the update succeeds.
                final String oldFilterImageUrl = editor.filterMap.get("image").toString();

                editor.firestore.collection("events").document("event" + editor.eventNumber).collection("snapchat").document(editor.filterId).update("texts", textsList, "top", topList, "bottom", bottomList, "saved", true, "background", backgroundMap, "image", task.getResult().toString(), "date", FieldValue.serverTimestamp()).addOnSuccessListener(new ImageUpdateSuccessListener(this, downloadUrl)).addOnFailureListener(new UpdateFailureListener(this));

                // Earlier images whose URL contains "purchased" stay in storage. Any other earlier
                // image is deleted as soon as the update is sent, without waiting for the update's
                // result.
                if (!oldFilterImageUrl.contains("purchased"))
                {
                    editor.storage.getReferenceFromUrl(oldFilterImageUrl).delete().addOnFailureListener(new DeleteImageFailureListener(this));
                }
            }
            else
            {
                Map<String, Object> savedMap = new HashMap<>();
                savedMap.put("texts", textsList);
                savedMap.put("top", topList);
                savedMap.put("bottom", bottomList);
                // price and purchaseId are copied from filterMap as they are, so they are null
                // when filterMap lacks them.
                savedMap.put("price", editor.filterMap.get("price"));
                savedMap.put("purchaseId", editor.filterMap.get("purchaseId"));
                savedMap.put("saved", true);
                savedMap.put("background", backgroundMap);
                savedMap.put("image", task.getResult().toString());
                savedMap.put("date", FieldValue.serverTimestamp());

                editor.firestore.collection("events").document("event" + editor.eventNumber).collection("snapchat").add(savedMap).addOnSuccessListener(new DocumentIdListener(this, downloadUrl)).addOnFailureListener(new SetFailureListener(this));
            }
        }
        else
        {
            editor.progressDialog.dismiss();
            // This path restores the save button, while the purchase listeners restore the
            // purchase button.
            editor.helper.finishLoading(editor.saveButton, editor.saveProgressBar, 76, 218, 100);
            editor.helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", editor.getBaseContext());
            AppLog.debug(editor.logTag, "Error updating document" + task.getException());
        }
    }
}
