/*
 * Editable rows for PadrinosEdit: binding puts each map's title, name and photo into the fields,
 * and every keystroke is written back into that same map, so the activity's save reads what was
 * typed without asking the adapter. It holds the activity's own lists, not copies, and appendItem
 * and refreshItems swap in lists and notify. The context must be a PadrinosEdit, since binding and
 * the text watchers cast it to reach picassoTargets and hasChanges. Photo upload opens
 * UploadPhotos only for rows that already have a document id.
 */
package com.mivedor.quinceanera.Padrinos;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.Other.UploadPhotos;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class PadrinosEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Map<String, Object>> items = null;
    Context context;
    /**
     * Parallel to items by index; an empty string marks a row that has not been saved yet.
     */
    List<String> documentIds;
    UiHelper helper = new UiHelper();

    public PadrinosEditAdapter(Context context, List<Map<String, Object>> dataItems, List<String> ids) {
        super();

        this.context = context;
        this.items = dataItems;
        this.documentIds = ids;

        LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View photosView = inflater.inflate(R.layout.padrinos_edit_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new PadrinoEditViewHolder(photosView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PadrinoEditViewHolder itemHolder;
        itemHolder = (PadrinoEditViewHolder)holder;

        // setText here fires the holder's watchers, which put the same text back into this row's
        // map as an Editable; hasChanges is only set if the field has focus.
        itemHolder.titleField.setText(items.get(position).get("title").toString());
        itemHolder.nameField.setText(items.get(position).get("name").toString());
        helper.loadImageWithFallback(items.get(position).get("photo").toString(), "emptyuserphoto", itemHolder.photoView, ((PadrinosEdit)context).picassoTargets, true, context);

        helper.applyFont(itemHolder.titleField, "bold", context);
        helper.applyFont(itemHolder.nameField, "demi", context);
        helper.applyFont(itemHolder.uploadButton, "bold", context);

        helper.styleImageWhiteBorder(itemHolder.photoView, 30, 2);

        itemHolder.titleField.setHint(helper.localize("Responsabilidades", "Responsibilities", "Responsabilidades", context));
        itemHolder.nameField.setHint(helper.localize("Nombre", "Name", "Nome", context));
        itemHolder.uploadButton.setText(helper.localize("Subir foto", "Upload photo", "Carregar foto", context));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only announces an insert at the last index, which matches the activity's add button, since
     * it appends exactly one row.
     */
    public void appendItem(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.documentIds = ids;
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Used after a snapshot rebuild, when every row may have changed.
     */
    public void refreshItems(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.documentIds = ids;
        notifyDataSetChanged();
    }

    public class PadrinoEditViewHolder extends RecyclerView.ViewHolder {
        EditText titleField, nameField;
        ImageView photoView;
        Button uploadButton;

        public PadrinoEditViewHolder(View itemView) {
            super(itemView);

            titleField = itemView.findViewById(R.id.titleEditText);
            nameField = itemView.findViewById(R.id.nameEditText);
            photoView = itemView.findViewById(R.id.imageView);
            uploadButton = itemView.findViewById(R.id.uploadPhotoButton);

            // Watchers are attached once per holder and find the row through the holder's current
            // adapter position, so after recycling they write into whichever map the holder now
            // shows.
            titleField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NO_POSITION means the holder is not bound to a row at the moment, so there
                    // is no map to update.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("title", titleField.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only focused edits count as user changes, because text set by binding passes
                    // through this same watcher.
                    if (titleField.hasFocus()) {
                        ((PadrinosEdit)context).hasChanges = 1;
                    }
                }
            });

            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("name", nameField.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (nameField.hasFocus()) {
                        ((PadrinosEdit)context).hasChanges = 1;
                    }
                }
            });

            // A photo can only be uploaded once the entry has a saved document id
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // New rows have an empty id until savePadrino's add stores the returned id at
                    // this index; the adapter sees it because it shares that list.
                    if (documentIds.get(getAdapterPosition()).length() > 0) {
                        Intent uploadIntent = new Intent(context, UploadPhotos.class);
                        // The row's document id, the section name "padrinos", 240 for both height
                        // and width, and the current photo value are passed as extras to
                        // UploadPhotos.
                        uploadIntent.putExtra("idString", documentIds.get(getAdapterPosition()));
                        uploadIntent.putExtra("photoSection", "padrinos");
                        uploadIntent.putExtra("height", 240);
                        uploadIntent.putExtra("width", 240);
                        uploadIntent.putExtra("photo", items.get(getAdapterPosition()).get("photo").toString());
                        context.startActivity(uploadIntent);
                    } else {
                        helper.showWarningToast("Entra y guarda la información de tus Padrinos antes de subir la foto.", "Enter and save the Padrinos info before uploading a photo", "Insira e salve os dados de seus Padrinhos antes de carregar a foto deles", context);
                    }
                }
            });
        }
    }
}
