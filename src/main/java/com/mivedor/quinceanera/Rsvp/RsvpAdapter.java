package com.mivedor.quinceanera.Rsvp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RsvpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    String logTag = "RsvpAdapter";
    Context context;
    private List<Map<String,Object>> guests = null;
    String guestId = ""; String eventNumber = "";
    List<String> agents;
    UiHelper utils = new UiHelper();
    FirebaseFirestore db;

    public RsvpAdapter (Context context, List<Map<String,Object>> guests, List<String> agents) {
        this.context = context;
        this.guests = guests;
        this.agents = agents;
        guestId = utils.getStringSetting("guestId", context);
        AppLog.debug(logTag, "guestId: " + guestId);
        utils.getStringSetting("guestName", context);
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = settings.getString("eventNumber", "");
        db = FirebaseFirestore.getInstance();
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    public void refreshGuests(List<Map<String,Object>> list, List<String> agents) {
        guests = list;
        this.agents = agents;
        notifyItemInserted(guests.size() - 1);
    }

    public void submitRsvp (int index, String name, int confirm) {
        if (agents.get(index).length() == 0) 
        {
            if (name.length() > 1) {
                createGuest (name, confirm);
            }
            else
            {
                if (confirm == 1)
                    utils.showWarningToast("Introduce el nombre para confirmar", "Enter a name to confirm", "Digite o nome para confirmar", context);
                else if (confirm == -1)
                    utils.showWarningToast("Introduce el nombre para rechazar", "Enter a name to decline", "Digite o nome para recusar", context);
            }
        }
        else
        {
            if (name.length() > 1) {
                updateGuest (agents.get(index), name, confirm);
            } 
            else 
            {
                if (confirm == 1)
                    utils.showWarningToast("Introduce el nombre para confirmar", "Enter a name to confirm", "Digite o nome para confirmar", context);
                else if (confirm == -1)
                    utils.showWarningToast("Introduce el nombre para rechazar", "Enter a name to decline", "Digite o nome para recusar", context);
            }
        }
    }

    public void createGuest (String name, int confirm) {
        Map<String, Object> data = new HashMap<>();
        data.put("agent", guestId);
        data.put("name", name);
        data.put("confirm", confirm);

        // Add a new document with a generated ID
        db.collection("events").document("event" + eventNumber).collection("guests")
                .add(data)
                .addOnSuccessListener(new SaveSuccessListener(this, confirm, name))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        utils.showErrorToast("Error al guardar RSVP", "RSVP saving error", "Erro ao salvar o RSVP", context);
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    public void updateGuest (String agent, String name, int confirm) {
        DocumentReference guestRef = db.collection("events").document("event" + eventNumber).collection("guests").document(agent);

        guestRef
                .update("name", name, "confirm", confirm)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        utils.showSuccessToast("Has actualizado RSVP", "You have updated the RSVP", "Você atualizou o RSVP", context);
                        if (confirm == 1) {
                            ((Rsvp) context).notifyConfirmation(name, agent);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        utils.showErrorToast("Error al actualizar RSVP", "RSVP updating error", "Erro ao atualizar o RSVP", context);
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    public class RsvpViewHolder extends RecyclerView.ViewHolder {
        EditText nameEditText;
        Button confirmButton, declineButton;
        LinearLayout rowLayout;
        ImageView iconView;

        public RsvpViewHolder(View view) {
            super(view);
            nameEditText = view.findViewById(R.id.guestEditText);
            iconView = view.findViewById(R.id.editTextIcon);
            confirmButton = view.findViewById(R.id.confirmButton);
            declineButton = view.findViewById(R.id.declineButton);
            rowLayout = view.findViewById(R.id.view0);

            confirmButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    submitRsvp (getAdapterPosition(), nameEditText.getText().toString(), 1);
                }
            });

            declineButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    submitRsvp (getAdapterPosition(), nameEditText.getText().toString(), -1);
                }
            });

            confirmButton.setText (utils.localize("CONFIRMAR", "CONFIRM", "CONFIRMAR", context));
            declineButton.setText (utils.localize("RECHAZAR", "DECLINE", "RECUSAR", context));
            nameEditText.setHint (utils.localize("Nombre completo", "Full name", "Nome completo", context));

            utils.styleWhiteButton (confirmButton);
            utils.styleWhiteButton (declineButton);
        }
    }

    @Override
    public int getItemCount() {
        return guests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RsvpViewHolder holder = (RsvpViewHolder) viewHolder;
        if (guests.get(position).get("name").toString().equals("[admin]") || guests.get(position).get("name").toString().equals("[demo]"))
            holder.nameEditText.setText(utils.localize("Tu", "You", "Você", context));
        else
            holder.nameEditText.setText(guests.get(position).get("name").toString());

        utils.applyFont(holder.nameEditText, "demi", context);
        utils.applyFont(holder.confirmButton, "bold", context);
        utils.applyFont(holder.declineButton, "bold", context);
        utils.styleEditText (holder.nameEditText, 25);

        if (guests.get(position).get("confirm") !=null
                && Integer.valueOf(guests.get(position).get("confirm").toString()) == 1)
        {
            holder.iconView.setImageResource(R.drawable.confirmed);
            holder.iconView.setColorFilter(Color.argb(255, 76, 218, 100));
            holder.confirmButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.VISIBLE);
            holder.rowLayout.setVisibility(View.GONE);
        }
        else if (guests.get(position).get("confirm") !=null
                && Integer.valueOf(guests.get(position).get("confirm").toString()) == -1)
        {
            holder.iconView.setImageResource(R.drawable.declined);
            holder.iconView.setColorFilter(Color.argb(255, 251, 0, 73));
            holder.confirmButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.GONE);
            holder.rowLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.iconView.setImageResource(R.drawable.user);
            holder.confirmButton.setVisibility (View.VISIBLE);
            holder.declineButton.setVisibility (View.VISIBLE);
            holder.rowLayout.setVisibility (View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holder = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rsvp_item, parent, false);
        return new RsvpViewHolder (holder);
    }
}
