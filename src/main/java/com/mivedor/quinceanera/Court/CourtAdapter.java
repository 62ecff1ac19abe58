/*
 * Displays court rows in a RecyclerView, each row holding two slots of title, name and photo taken
 * from a map. getItemViewType reads each map's type value, onCreateViewHolder turns that into one
 * of two row layouts, and onBindViewHolder fills both slots, sets fonts and photo borders by type
 * and hides slots that have no text. Both layouts share one holder class. Every callback reads the
 * entry list directly, so updateEntries swaps the list and redraws all rows.
 */
package com.mivedor.quinceanera.Court;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class CourtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    UiHelper ui = new UiHelper();
    /**
     * Each map must carry non-null title1, name1, photo1, title2, name2, photo2 and type values,
     * because binding calls toString on every one of them.
     */
    private List<Map<String, Object>> entries = null;

    public CourtAdapter(Context context, List<Map<String, Object>> entries) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row because no per-item
     * change is reported.
     */
    public void updateEntries(List<Map<String, Object>> updatedEntries) {
        entries = updatedEntries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Type values map to the two layouts chosen in onCreateViewHolder: "main" gives 1 and
        // anything else gives 2, so an unknown type still draws as a regular row. A missing type
        // value throws here.
        int result = 1;
        if (entries.get(position).get("type").equals("main")) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder old, int position) {
        final EntryHolder holder = (EntryHolder) old;
        holder.title1View.setText(entries.get(position).get("title1").toString());
        holder.name1View.setText(entries.get(position).get("name1").toString());
        // The context must be the Court activity, since it is cast to reach that activity's
        // imageTargets list; photos load with "emptyuserphoto" as the fallback.
        ui.loadImageWithFallback(entries.get(position).get("photo1").toString(), "emptyuserphoto", holder.photo1View, ((Court)context).imageTargets, true, context);
        holder.title2View.setText(entries.get(position).get("title2").toString());
        holder.name2View.setText(entries.get(position).get("name2").toString());
        ui.loadImageWithFallback(entries.get(position).get("photo2").toString(), "emptyuserphoto", holder.photo2View, ((Court)context).imageTargets, true, context);

        // RecyclerView reuses holders between rows of the same type, so both branches set every
        // font and border again instead of relying on the inflated state. Main rows get the values
        // 60 and 3 for the borders, and other rows get 40 and 2.
        if (entries.get(position).get("type").toString().equals("main")) {
            ui.applyFont(holder.title1View, "bold", context);
            ui.applyFont(holder.name1View, "demi",context);
            ui.applyFont(holder.title2View, "bold", context);
            ui.applyFont(holder.name2View, "demi",context);

            ui.styleImageBorder(holder.photo1View, 60, 3, context);
            ui.styleImageBorder(holder.photo2View, 60, 3, context);
        } else {
            ui.applyFont(holder.title1View, "demi", context);
            ui.applyFont(holder.name1View, "regular",context);
            ui.applyFont(holder.title2View, "demi", context);
            ui.applyFont(holder.name2View, "regular",context);

            ui.styleImageBorder(holder.photo1View, 40, 2, context);
            ui.styleImageBorder(holder.photo2View, 40, 2, context);
        }

        // A slot counts as empty only when both its title and its name are empty strings; a photo
        // alone does not keep it shown.
        if (entries.get(position).get("title1").toString().length() == 0 &&
                entries.get(position).get("name1").toString().length() == 0) {
            holder.slot1Layout.setVisibility(View.GONE);
            holder.rootLayout.setVisibility(View.GONE);
        } else {
            holder.slot1Layout.setVisibility(View.VISIBLE);
            holder.rootLayout.setVisibility(View.VISIBLE);
        }

        if (entries.get(position).get("title2").toString().length() == 0 &&
                entries.get(position).get("name2").toString().length() == 0) {
            holder.slot2Layout.setVisibility(View.GONE);
            holder.rootLayout.setVisibility(View.GONE);
        } else {
            holder.slot2Layout.setVisibility(View.VISIBLE);
        }

        // Text color is reapplied on every bind, after the fonts, for the same reuse reason.
        ui.applyThemeTextColor(holder.name1View, context);
        ui.applyThemeTextColor(holder.name2View, context);
        ui.applyThemeTextColor(holder.title1View, context);
        ui.applyThemeTextColor(holder.title2View, context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == 1) {
            View modelItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.court_item_main, viewGroup, false);
            return new EntryHolder(modelItemView);
        } else {
            View modelItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.court_item_regular, viewGroup, false);
            return new EntryHolder(modelItemView);
        }
    }

    /**
     * Serves both row layouts, so court_item_main and court_item_regular each need all nine ids
     * looked up here; a missing id leaves a null field and binding then fails.
     */
    public class EntryHolder extends RecyclerView.ViewHolder {
        TextView title1View, name1View;
        ImageView photo1View;
        TextView title2View, name2View;
        ImageView photo2View;
        LinearLayout rootLayout;
        LinearLayout slot1Layout;
        LinearLayout slot2Layout;

        public EntryHolder(View v) {
            super(v);
            title1View = v.findViewById(R.id.title1);
            name1View = v.findViewById(R.id.name1);
            photo1View = v.findViewById(R.id.photo1);
            title2View = v.findViewById(R.id.title2);
            name2View = v.findViewById(R.id.name2);
            photo2View = v.findViewById(R.id.photo2);
            rootLayout = v.findViewById(R.id.view0);
            slot1Layout = v.findViewById(R.id.view1);
            slot2Layout = v.findViewById(R.id.view2);
        }
    }
}
