/*
 * Shows an editable list of couple entries, each a map with title1, name1, photo1, title2, name2,
 * photo2 and type keys, paired by index with a list of document ids. onCreateViewHolder picks a
 * layout from the entry's type, and onBindViewHolder fills and styles the fields from the map. The
 * holder's listeners write typed text back into the same map objects and set the CourtEdit
 * activity's dirty flag. The upload buttons open UploadPhotos for one of the two people. The
 * context must be a CourtEdit activity, because binding and the listeners cast it to that class.
 */
package com.mivedor.quinceanera.Court;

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

public class CourtEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is stored as passed, not copied, so edits written by the holders change the
     * caller's maps. items and ids must stay the same length and line up by index.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    List<String> ids;
    UiHelper helper = new UiHelper();

    public CourtEditAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
        LayoutInflater.from(context);
    }

    /**
     * Only the last position is announced as inserted, so the new lists should be the previous
     * ones with exactly one entry added at the end. For example, going from 3 to 4 entries calls
     * notifyItemInserted(3).
     */
    public void appendItems(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Use this for any change other than one entry appended at the end, since it rebinds every
     * visible row.
     */
    public void replaceItems(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 1 = main couple layout, 2 = regular couple layout
    @Override
    public int getItemViewType(int position) {
        // Every entry needs a non-null "type". Any value other than "main", such as "regular",
        // gives view type 2.
        if (items.get(position).get("type").equals("main")) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Both layouts build a CourtEditViewHolder in onCreateViewHolder, so this cast holds for
        // either view type.
        CourtEditViewHolder viewHolder = (CourtEditViewHolder)holder;

        // After an edit, the map holds the Editable that the watcher stored rather than a String,
        // so toString() is needed to read either form. setText also fires the holder's watchers.
        // They store the value under the same key, but they only set dirty when the field has
        // focus.
        viewHolder.title1Edit.setText(items.get(position).get("title1").toString());
        viewHolder.name1Edit.setText(items.get(position).get("name1").toString());
        // The fallback name and the CourtEdit activity's shared photoTargets list are handed to
        // UiHelper, which loads the photo into photo1View.
        helper.loadImageWithCallback(items.get(position).get("photo1").toString(), "emptyuserphoto", viewHolder.photo1View, ((CourtEdit)context).photoTargets, context);

        viewHolder.title2Edit.setText(items.get(position).get("title2").toString());
        viewHolder.name2Edit.setText(items.get(position).get("name2").toString());
        helper.loadImageWithCallback(items.get(position).get("photo2").toString(), "emptyuserphoto", viewHolder.photo2View, ((CourtEdit)context).photoTargets, context);

        // View types keep separate holder pools, so each branch only styles holders inflated from
        // the matching layout. Main entries get the heavier fonts and the (60, 3) border, and the
        // rest get the (40, 2) border.
        if (items.get(position).get("type").toString().equals("main")) {
            helper.applyFont(viewHolder.title1Edit, "bold", context);
            helper.applyFont(viewHolder.name1Edit, "demi", context);
            helper.applyFont(viewHolder.title2Edit, "bold", context);
            helper.applyFont(viewHolder.name2Edit, "demi", context);
            helper.styleImageWhiteBorder(viewHolder.photo1View, 60,3);
            helper.styleImageWhiteBorder(viewHolder.photo2View, 60,3);
        } else {
            helper.applyFont(viewHolder.title1Edit, "demi", context);
            helper.applyFont(viewHolder.name1Edit, "regular", context);
            helper.applyFont(viewHolder.title2Edit, "demi", context);
            helper.applyFont(viewHolder.name2Edit, "regular", context);
            helper.styleImageWhiteBorder(viewHolder.photo1View, 40,2);
            helper.styleImageWhiteBorder(viewHolder.photo2View, 40, 2);
        }
        helper.applyFont(viewHolder.uploadPhotoButton1, "bold", context);
        helper.applyFont(viewHolder.uploadPhotoButton2, "bold", context);

        // UiHelper.localize chooses among the Spanish, English and Portuguese strings given here.
        viewHolder.name1Edit.setHint(helper.localize("Nombre", "Name", "Nome", context));
        viewHolder.name2Edit.setHint(helper.localize("Nombre", "Name", "Nome", context));
        viewHolder.title1Edit.setHint(helper.localize("Rol", "Role", "Papel", context));
        viewHolder.title2Edit.setHint(helper.localize("Rol", "Role", "Papel", context));

        viewHolder.uploadPhotoButton1.setText(helper.localize("Subir foto", "Upload photo", "Carregar foto", context));
        viewHolder.uploadPhotoButton2.setText(helper.localize("Subir foto", "Upload photo", "Carregar foto", context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 ("main") uses court_edit_item_main, and every other type uses
        // court_edit_item_regular.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.court_edit_item_regular, parent, false);
            return new CourtEditViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.court_edit_item_main, parent, false);
            return new CourtEditViewHolder(view);
        }
    }

    /**
     * Listeners are attached once, when the holder is created, so they don't pile up when the
     * holder is recycled. No position is captured; each handler reads items and ids through getAdapterPosition()
     * when the event fires.
     */
    public class CourtEditViewHolder extends RecyclerView.ViewHolder{

        EditText title1Edit, name1Edit, title2Edit, name2Edit;
        ImageView photo1View, photo2View;
        Button uploadPhotoButton1, uploadPhotoButton2;

        public CourtEditViewHolder(View itemView) {
            super(itemView);

            title1Edit = itemView.findViewById(R.id.titleEditText1);
            name1Edit = itemView.findViewById(R.id.nameEditText1);
            photo1View = itemView.findViewById(R.id.photo1);
            title2Edit = itemView.findViewById(R.id.titleEditText2);
            name2Edit = itemView.findViewById(R.id.nameEditText2);
            photo2View = itemView.findViewById(R.id.photo2);
            uploadPhotoButton1 = itemView.findViewById(R.id.uploadPhotoButton1);
            uploadPhotoButton2 = itemView.findViewById(R.id.uploadPhotoButton2);

            title1Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // The guard skips updates while the holder has no adapter position, such as
                    // during a pending layout. The stored value is the field's Editable, not a
                    // String copy.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("title1", title1Edit.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // only user edits (focused field) mark the screen as changed
                    if (title1Edit.hasFocus()) {
                        ((CourtEdit) context).dirty = 1;
                    }
                }
            });

            name1Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("name1", name1Edit.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (name1Edit.hasFocus()) {
                        ((CourtEdit) context).dirty = 1;
                    }
                }
            });

            title2Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("title2", title2Edit.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (title2Edit.hasFocus()) {
                        ((CourtEdit) context).dirty = 1;
                    }
                }
            });

            name2Edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("name2", name2Edit.getText());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (name2Edit.hasFocus()) {
                        ((CourtEdit) context).dirty = 1;
                    }
                }
            });

            uploadPhotoButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Entries whose id is an empty string have no id to pass to UploadPhotos, so a
                    // hint is shown instead.
                    if (ids.get(getAdapterPosition()).length() > 0) {
                        Intent intent = new Intent(context, UploadPhotos.class);
                        // idString and personNumber 1 tell UploadPhotos which entry and which of
                        // its two people the photo belongs to. The current photo1 value is sent as
                        // "photo", and the size extras are fixed at 240 by 240.
                        intent.putExtra("idString", ids.get(getAdapterPosition()));
                        intent.putExtra("photoSection", "court");
                        intent.putExtra("height", 240);
                        intent.putExtra("width", 240);
                        intent.putExtra("personNumber", 1);
                        intent.putExtra("photo", items.get(getAdapterPosition()).get("photo1").toString());
                        context.startActivity(intent);
                    } else {
                        helper.showPhotoUploadHint(context);
                    }
                }
            });

            uploadPhotoButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (ids.get(getAdapterPosition()).length() > 0) {
                        Intent intent = new Intent(context, UploadPhotos.class);
                        intent.putExtra("idString", ids.get(getAdapterPosition()));
                        intent.putExtra("photoSection", "court");
                        intent.putExtra("height", 240);
                        intent.putExtra("width", 240);
                        // This mirrors the first button, with personNumber 2 paired with the
                        // photo2 key.
                        intent.putExtra("personNumber", 2);
                        intent.putExtra("photo", items.get(getAdapterPosition()).get("photo2").toString());
                        context.startActivity(intent);
                    } else {
                        helper.showPhotoUploadHint(context);
                    }
                }
            });
        }
    }
}
