/*
 * Shows invitation templates in a RecyclerView, one row per map in items, each with an image, a
 * text and a choose button. The adapter's context must be an Invite activity. Binding reads that
 * activity's pendingTargets. A tap on the button reads its hasUnsavedChanges flag and then calls
 * its selectTemplate with the row position, either directly or only after the user confirms that
 * unsaved edits will be lost. updateItems swaps in a whole new list and redraws every row.
 */
package com.mivedor.quinceanera.Administration;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class InviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be non-null before RecyclerView asks for the count, because getItemCount calls size()
     * on it. Each map needs a non-null "text" entry, while "image" may be missing.
     */
    private List<Map<String, Object>> items = null;
    UiHelper helper = new UiHelper();
    Context context;

    public class InviteViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        Button useButton;
        public InviteViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            text = (TextView) itemView.findViewById(R.id.templateText);
            useButton = (Button) itemView.findViewById(R.id.useButton);
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holder that is unbound or whose row is pending removal reports
                    // NO_POSITION, and then there is no template to pick.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (((Invite) getAdapter().context).hasUnsavedChanges) {
                        // Show confirmation dialog
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                        alert.setTitle(helper.localize("Elegir", "Choose", "Selecionar", context));
                        alert.setMessage(helper.localize("No has guardado las modificaciones de esta invitación. Si vas a elegir otra invitación, estas modificaciones no se guardarán.",
                                "You have not saved changes to this invitation. If you choose another one, these changes will not be saved.",
                                "Você não salvou as alterações neste convite. Se você selecionar um convite diferente, essas alterações não serão salvas.",
                                context));
                        // The dialog is not cancelable, so it closes only through one of its two
                        // buttons.
                        alert.setCancelable(false);
                        alert.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", context), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        alert.setPositiveButton(helper.localize("Elegir", "Choose", "Selecionar", context), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again because the list can change while the dialog is
                                // open, and this row may have been removed by the time the user
                                // confirms.
                                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                ((Invite) getAdapter().context).selectTemplate(getAdapterPosition());
                            }
                        });
                        alert.create().show();
                    } else {
                        ((Invite) getAdapter().context).selectTemplate(getAdapterPosition());
                    }
                }
            });
        }

        private InviteAdapter getAdapter() {
            return InviteAdapter.this;
        }
    }

    /**
     * Stores the caller's list reference without copying it and rebinds all rows. Later changes to
     * that list therefore show up on the next bind.
     */
    public void updateItems(List<Map<String, Object>> items, List<String> purchaseIds) {
        this.items = items;
        notifyDataSetChanged();
    }

    public InviteAdapter(Context context, List<Map<String, Object>> items, List<String> purchaseIds) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InviteViewHolder itemHolder= (InviteViewHolder) holder;
        String image;
        // A missing or null image becomes an empty string, so toString is never called on null.
        // The helper also receives a fallback drawable name and the activity's pendingTargets
        // list.
        if (items.get(position).get("image") != null) {
            image = items.get(position).get("image").toString();
        } else {
            image = "";
        }
        helper.loadImageWithFallback(image,
                "emptyfullscreenphoto",
                itemHolder.image,
                ((Invite) context).pendingTargets,
                true,
                context);
        itemHolder.text.setText(items.get(position).get("text").toString());
        // The label is set on every bind. The helper picks from the Spanish, English and
        // Portuguese strings passed in that order.
        itemHolder.useButton.setText(helper.localize("Elegir", "Choose", "Selecionar", context));
        helper.applyFont(itemHolder.text, "regular", context);
        helper.applyFont(itemHolder.useButton, "bold", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, so the row gets the parent's layout
        // params and RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_item_template, parent, false);
        return new InviteViewHolder(view);
    }

}
