/*
 * An edit adapter for a RecyclerView of contact entries, each a map with "person", "text" and
 * "type" values. Binding fills two EditTexts, then sets the contact field's hint and keyboard for
 * a phone number when type is "phone" and for an email otherwise. Each holder's text watchers
 * write edits straight back into the map at its current adapter position, so the current list is
 * changed in place. A focused edit also sets textChanged on the NotificationsEdit activity, which
 * the context must be.
 */
package com.mivedor.quinceanera.Notifications;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class NotificationsEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Map<String, Object>> items = null;
    UiHelper helper = new UiHelper();
    Context context;

    public NotificationsEditAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * The list reference is replaced, not appended to. An empty list passes -1 to notifyItemInserted.
     */
    public void addItems(List<Map<String, Object>> list) {
        items = list;
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Swaps in a new list and asks for a full rebind of every row.
     */
    public void replaceItems(List<Map<String, Object>> list) {
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final EditViewHolder itemController = (EditViewHolder) holder;

        // This setText fires the watchers, which write the same value back into the map; each map
        // needs non-null "person", "text" and "type" values.
        itemController.personEditText.setText(items.get(position).get("person").toString());
        itemController.contactEditText.setText(items.get(position).get("text").toString());

        helper.applyFont(itemController.personEditText, "regular", context);
        helper.applyFont(itemController.contactEditText, "demi", context);

        itemController.personEditText.setHint(helper.localize("Nombre del contacto","Contact name","Nome do contato",context));

        // Any type other than "phone" is treated as an email address.
        if (items.get(position).get("type").equals("phone")) {
            itemController.contactEditText.setHint(helper.localize("Número de teléfono","Phone number","Número de telefone",context));
            itemController.contactEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            itemController.contactEditText.setHint(helper.localize("Email","Email","Email",context));
            itemController.contactEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_edit_item, parent, false);
        EditViewHolder holder = new EditViewHolder(view);
        return holder;
    }

    /**
     * Watchers are attached once per holder, not on each bind, and find their row through
     * getAdapterPosition at the time of the edit.
     */
    class EditViewHolder extends RecyclerView.ViewHolder {
        EditText personEditText;
        EditText contactEditText;

        public EditViewHolder(View itemView) {
            super(itemView);

            personEditText = (EditText) itemView.findViewById(R.id.personEditText);
            contactEditText = (EditText) itemView.findViewById(R.id.contactEditText);

            personEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Skips the write while the holder has no adapter position, such as during
                    // removal or before layout.
                    if (EditViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(EditViewHolder.this.getAdapterPosition()).put("person", personEditText.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A programmatic setText on an unfocused field leaves the flag alone, so only
                    // user typing marks the screen as changed.
                    if (personEditText.hasFocus())
                        ((NotificationsEdit)context).textChanged = 1;
                }
            });

            contactEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (EditViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    items.get(EditViewHolder.this.getAdapterPosition()).put("text", contactEditText.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (contactEditText.hasFocus())
                        ((NotificationsEdit)context).textChanged = 1;
                }
            });
        }
    }
}
