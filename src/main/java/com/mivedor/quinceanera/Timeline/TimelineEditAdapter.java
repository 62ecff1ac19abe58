/*
 * Binds an editable timeline list in which each row is a map. Rows whose "type" is "place" show
 * one title field, and all other rows show a time field and a description field. Each field's
 * TextWatcher writes edits straight back into the row map at the holder's current adapter
 * position, so the shared items list always holds the latest text. While that field has focus, the
 * watcher also marks the hosting TimelineEdit as changed. A long press on either kind of row
 * records its position in selectedPosition.
 */
package com.mivedor.quinceanera.Timeline;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class TimelineEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map needs a "type" entry, plus "title" for places or "time" and "description" for
     * events; the watchers below write into these same map objects.
     */
    private List<Map<String, Object>> items = null;
    UiHelper helper = new UiHelper();
    /**
     * Adapter position of the last long-pressed row, set by both holder kinds; it starts at 0.
     */
    int selectedPosition = 0;

    /**
     * The context must be a TimelineEdit, because the watchers cast it to set hasChanges.
     */
    public TimelineEditAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    Context context;

    /**
     * Expects the new list to be the old one plus one row at the end, because only the last index
     * is reported as inserted; going from 3 to 4 rows notifies an insert at index 3.
     */
    public void appendItems(List<Map<String, Object>> item) {
        this.items = item;
        this.notifyItemInserted(item.size()-1);
    }

    public void setItems(List<Map<String, Object>> item) {
        this.items = item;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
       return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps "place" to view type 1 and anything else to 2, the same two numbers that
        // onCreateViewHolder and onBindViewHolder switch on. A row without a "type" entry makes
        // equals run on null and throws.
        int type = 0;

        if (items.get(position).get("type").equals("place")) {
            type = 1;
        } else {
            type = 2;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // setText here fires the holder's TextWatchers, which write the value back into the same
        // row. They flag hasChanges only while the field has focus, so binding alone doesn't mark
        // the timeline as edited.
        switch (holder.getItemViewType()) {
            case 1:
                ((PlaceViewHolder) holder).titleField.setTag(position);
                ((PlaceViewHolder) holder).titleField.setText(items.get(position).get("title").toString());
                helper.applyFont(((PlaceViewHolder) holder).titleField, "demi", context);
                ((PlaceViewHolder) holder).titleField.setHint(helper.localize("Nombre de lugar", "Place title", "Nome do local", context));
                break;
            case 2:
                ((EventViewHolder) holder).timeField.setText(items.get(position).get("time").toString());
                ((EventViewHolder) holder).descriptionField.setText(items.get(position).get("description").toString());
                helper.applyFont(((EventViewHolder) holder).timeField, "bold", context);
                helper.applyFont(((EventViewHolder) holder).descriptionField, "regular", context);
                ((EventViewHolder) holder).descriptionField.setHint(helper.localize("Evento", "Event", "Evento", context));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_edit_item_place,
                        parent, false);
                return new TimelineEditAdapter.PlaceViewHolder(view1);
            case 2:
            // Any view type other than 1 falls through to the event layout.
            default:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_edit_item_event,
                        parent, false);
                return new TimelineEditAdapter.EventViewHolder(view2);
        }
    }

    /**
     * Row for a place: a single EditText whose edits go into the row's "title" entry.
     */
    class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener  {

        EditText titleField;

        public PlaceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleField = itemView.findViewById(R.id.title);
            titleField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                              int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // NO_POSITION means the holder isn't tied to a row at the moment, so the write
                    // is skipped instead of indexing the list with -1.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Stores the Editable returned by getText(), not a String; onBindViewHolder
                    // calls toString() on it when the row is bound again.
                    items.get(getAdapterPosition()).put("title", titleField.getText());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only edits made while the field has focus count, so setText during binding
                    // leaves hasChanges alone.
                    if (titleField.hasFocus()) {
                        ((TimelineEdit)context).hasChanges = 1;
                    }
                }
            });
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if(getAdapterPosition() == RecyclerView.NO_POSITION) return false;

            // Returning true consumes the long press.
            selectedPosition = getAdapterPosition();

            return true;
        }

    }

    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        EditText timeField;
        EditText descriptionField;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            timeField = itemView.findViewById(R.id.time);
            // In the event layout the description field is looked up by R.id.title.
            descriptionField = itemView.findViewById(R.id.title);

            timeField.addTextChangedListener(new TextWatcher() {

                // Holds the "after" count from beforeTextChanged, which is the number of
                // characters the edit inserts, not the text's earlier length.
                private int previousLength;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    previousLength = i2;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("time", timeField.getText());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Inserts the colon after two digits while typing. Typing "1" then "2" gives
                    // an insert count of 1 and a length of 2, so 1 + 1 >= 2 holds and ':' is
                    // appended, giving "12:". Deleting back to "12" has an insert count of 0, so 0
                    // + 1 >= 2 fails and the colon isn't added again. The append re-runs this
                    // watcher, but at length 3 it adds nothing.
                    if (previousLength + 1 >= editable.length()) {
                        if (editable.length() == 2) {
                            editable.append(':');
                        }
                    }
                    if (timeField.hasFocus()) {
                        ((TimelineEdit)context).hasChanges = 1;
                    }
                }
            });

            descriptionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Same write-back as the time field, into the "description" entry.
                    items.get(getAdapterPosition()).put("description", descriptionField.getText());

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (descriptionField.hasFocus()) {
                        ((TimelineEdit)context).hasChanges = 1;
                    }
                }
            });

            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Same long-press handling as place rows, sharing the one selectedPosition field.
            if(getAdapterPosition() == RecyclerView.NO_POSITION) return false;

            selectedPosition = getAdapterPosition();

            return true;
        }

    }
}
