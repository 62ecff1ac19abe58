/*
 * Shows seating tables in a RecyclerView, each row holding a table title and a collapsible list of
 * that table's guests. Each item is a map read through its "title" and "guests" keys, and
 * formatGuests splits the guests string onto separate lines before it is shown. Tapping a row's
 * click area toggles its expandable section. Each bind collapses the section again, so a recycled
 * row never appears already open. updateItems swaps in a whole new list and redraws every row.
 */
package com.mivedor.quinceanera.Seatings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class SeatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<Map<String, Object>> items = null;

    Context context;
    UiHelper styler = new UiHelper();

    public SeatingsAdapter(Context context, List<Map<String, Object>> items)
    {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    // Puts each comma-separated guest on its own line
    public String formatGuests(String guests)
    {
        // The order of replacements matters: comma plus two spaces goes first, then comma plus one
        // space, then a bare comma, so no line starts with leftover spaces. Example: "Ana,  Luis,
        // Eva,Juan" becomes Ana, Luis, Eva and Juan on four lines.
        guests = guests.replace(",  ", "\n").replace(", ", "\n").replace(",", "\n");
        return guests;
    }

    public void updateItems(List<Map<String, Object>> items)
    {
        this.items = items;
        // Every row is redrawn because the new list may differ at any position.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Views are looked up once per inflated row, and the toggle listener is attached here rather
     * than in onBindViewHolder, so a recycled row keeps a single listener.
     */
    public class SeatingsViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView guestsText;
        ExpandableRelativeLayout expandableLayout;
        RelativeLayout clickArea;

        public SeatingsViewHolder(final View itemView)
        {
            super(itemView);

            titleText = itemView.findViewById(R.id.title);
            guestsText = itemView.findViewById(R.id.guests);
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            clickArea = itemView.findViewById(R.id.view);
            clickArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    expandableLayout.toggle();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        SeatingsAdapter.SeatingsViewHolder viewHolder = (SeatingsAdapter.SeatingsViewHolder) holder;

        // Both keys must be present in the item map, since toString on a missing value throws a
        // NullPointerException.
        viewHolder.titleText.setText(items.get(position).get("title").toString());
        viewHolder.guestsText.setText(formatGuests(items.get(position).get("guests").toString()));
        // A recycled holder keeps its last expanded state, so collapsing here makes each row start
        // closed after scrolling.
        viewHolder.expandableLayout.collapse();

        styler.applyFont(viewHolder.titleText, "demi", context);
        styler.applyFont(viewHolder.guestsText, "regular", context);

        styler.applyThemeTextColor(viewHolder.titleText, context);
        styler.applyThemeTextColor(viewHolder.guestsText, context);
        styler.styleLayoutTranslucent(viewHolder.clickArea, context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.seatings_item, parent, false);
        return new SeatingsViewHolder(itemView);

    }
}
