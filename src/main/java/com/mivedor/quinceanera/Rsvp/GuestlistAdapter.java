package com.mivedor.quinceanera.Rsvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class GuestlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    String logTag = "GuestlistAdapter";
    Context context;
    private List<Map<String,Object>> guests = null;
    List<String> agents;
    String status;
    UiHelper utils = new UiHelper();

    public GuestlistAdapter (Context context, List<Map<String,Object>> guests, List<String> agents, String status)
    {
        this.context = context;
        this.guests = guests;
        this.agents = agents;
        this.status = status;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    public void updateGuests(List<Map<String,Object>> list, List<String> agents, String status)
    {
        AppLog.debug(logTag, "list: " + list);
        guests = list;
        this.agents = agents;
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return guests != null ? guests.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (status.equals("confirmed"))
        {
            return guests.get(position).get("agent").equals(agents.get(position)) ? 1 : 2;
        }
        else if (status.equals("declined"))
        {
            return guests.get(position).get("agent").equals(agents.get(position)) ? 1 : 2;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GuestViewHolder holder = (GuestViewHolder) viewHolder;
        if (guests.get(position).get("name").toString().equals("[admin]") || guests.get(position).get("name").toString().equals("[demo]"))
            holder.nameView.setText(utils.localize("Tu", "You", "Você", context));
        else
            holder.nameView.setText(guests.get(position).get("name").toString());

        utils.applyFont (holder.nameView, "regular", context);
        utils.applyFont (holder.plusView, "bold", context);
        utils.applyThemeTextColor (holder.nameView, context);
        utils.applyThemeTextColor (holder.plusView, context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holder;
        if (viewType == 1)
        {
            holder = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guestlist_item_main, parent, false);
        }
        else
        {
            holder = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guestlist_item_invited, parent, false);
        }

        return new GuestViewHolder(holder);
    }

    public class GuestViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, plusView;

        public GuestViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.nameTextView);
            plusView = view.findViewById(R.id.plusTextView);
        }
    }
}
