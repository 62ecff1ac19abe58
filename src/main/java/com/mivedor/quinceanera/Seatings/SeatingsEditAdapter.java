/*
 * Lets the user edit seating tables in a RecyclerView, each row having a title field and a guests
 * field tied to one map in the items list. Text watchers write each edit straight back into the
 * map at the holder's current adapter position, so the list passed in ends up holding the edited
 * values. Edits made while a field has focus set orderChanged on the hosting SeatingsEdit
 * activity, which therefore must be the context. The guests field adds a space after each typed
 * comma and removes a trailing ", " in one keystroke, keeping names separated by ", ".
 */
package com.mivedor.quinceanera.Seatings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class SeatingsEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<Map<String, Object>> items = null;

    Context context;
    String logTag;
    UiHelper styler;

    public SeatingsEditAdapter(Context context, List<Map<String, Object>> items, List<String> images)
    {
        logTag = "SeatingsEditAdapter";

        styler = new UiHelper();

        this.context = context;
        this.items = items;

        LayoutInflater.from(context);
    }

    public void appendItems(List<Map<String, Object>> items, List<String> images)
    {
        this.items = items;
        // Only the last position is announced as inserted, so the new list is expected to be the
        // old one with exactly one item added at the end.
        this.notifyItemInserted(items.size() - 1);
    }

    public void replaceItems(List<Map<String, Object>> items, List<String> images)
    {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Length of the guests text just before its latest change. beforeTextChanged writes it and
     * afterTextChanged reads it to tell typing from deleting. It is a single adapter field shared
     * by every row.
     */
    private int previousLength;

    public class SeatingsEditViewHolder extends RecyclerView.ViewHolder
    {
        EditText titleEdit;
        EditText guestsEdit;
        RelativeLayout container;

        public SeatingsEditViewHolder(final View itemView)
        {
            super(itemView);

            titleEdit = itemView.findViewById(R.id.title);
            guestsEdit = itemView.findViewById(R.id.guests);
            container = itemView.findViewById(R.id.view);

            titleEdit.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // A holder with no adapter position yields NO_POSITION, and items.get would
                    // throw on it, so such edits are dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The map receives the Editable itself, not a String, and onBindViewHolder
                    // later reads it back through toString.
                    items.get(getAdapterPosition()).put("title", titleEdit.getText());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void afterTextChanged(Editable s)
                {
                    // setText in onBindViewHolder fires this watcher too. Requiring focus keeps
                    // those programmatic updates from setting orderChanged. The cast throws if the
                    // context is not a SeatingsEdit.
                    if (titleEdit.hasFocus())
                    {
                        ((SeatingsEdit) context).orderChanged = 1;
                    }
                }
            });

            guestsEdit.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(getAdapterPosition()).put("guests", guestsEdit.getText());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    previousLength = s.length();
                }

                public void afterTextChanged(Editable s)
                {
                    // When a comma was just typed, follow it with a space
                    if (previousLength <= s.length())
                    {
                        if (s.toString().length() > 0)
                        {
                            String s1 = s.toString().substring(s.toString().length() - 1);
                            if (s1.equals(","))
                            {
                                // Appending fires this watcher again. On that pass the last
                                // character is a space, so the nesting stops after one level.
                                s.append(' ');
                                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                items.get(getAdapterPosition()).put("guests", guestsEdit.getText());
                            }
                        }
                    }

                    if (guestsEdit.hasFocus())
                    {
                        ((SeatingsEdit) context).orderChanged = 1;
                    }
                }
            });

            guestsEdit.setOnKeyListener(new View.OnKeyListener() {

                // Returning false for every other key, action or text leaves normal deletion to
                // the EditText.
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // On delete, drop a trailing ", " separator as a whole
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (guestsEdit.getText() != null)
                        {
                            if (guestsEdit.getText().toString().length() >= 2)
                            {
                                AppLog.debug(logTag, "text to delete: " + guestsEdit.getText().toString().substring(guestsEdit.getText().toString().length() - 2));
                                // Example: "Ana, " becomes "Ana". The key is then consumed, so the
                                // default handling does not delete a further character.
                                if (guestsEdit.getText().toString().substring(guestsEdit.getText().toString().length() - 2).equals(", "))
                                {
                                    guestsEdit.setText(guestsEdit.getText().toString().substring(0, guestsEdit.getText().toString().length() - 2));
                                    // The cursor is moved to the end so typing continues after the
                                    // last remaining guest.
                                    guestsEdit.setSelection(guestsEdit.getText().length());
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        SeatingsEditAdapter.SeatingsEditViewHolder holder = (SeatingsEditAdapter.SeatingsEditViewHolder) viewHolder;

        holder.titleEdit.setText(items.get(position).get("title").toString());
        holder.guestsEdit.setText(items.get(position).get("guests").toString());

        styler.applyFont(holder.titleEdit, "demi", context);
        styler.applyFont(holder.guestsEdit, "regular", context);

        styler.setLayoutColor(holder.container, 239, 239, 239);

        // localize receives the Spanish, English and Portuguese hints in that order.
        holder.titleEdit.setHint(styler.localize("Mesa", "Table", "Mesa", context));
        holder.guestsEdit.setHint(styler.localize("Invitados (separados con una coma)", "Guests (separated by commas)", "Convidados (separados por vírgulas)", context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.seatings_edit_item, parent, false);
        return new SeatingsEditViewHolder(itemView);

    }
}
