/*
 * Shows a list of string-keyed maps as read-only rows of two kinds, chosen by each map's "type"
 * entry: "place" rows show a title, and any other type shows a time and a description.
 * getItemViewType and getView use the same test, so a recycled row always has the layout its
 * position needs. Every shown text gets a font and theme colour from UiHelper.
 */
package com.mivedor.quinceanera.Timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class TimelineAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference from the caller. Each map needs a non-null "type". Place rows also need
     * "title", and other rows need "time" and "description", because those values are read with
     * equals and toString.
     */
    private List<Map<String, Object>> items = null;
    UiHelper helper = new UiHelper();

    public TimelineAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id moves to another row when rows are inserted or
        // reordered.
        return position;
    }

    public int getViewTypeCount() {
        // Has to match the two values getItemViewType can return, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).get("type").equals("place")) {
            return 1;
        }
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View rowView;
        // A view is only recycled into a position of the same view type, so a reused view already
        // has the layout this row needs.
        if (convertView == null) {
            holder = new ViewHolder();
            if (items.get(position).get("type").equals("place")) {
                rowView = inflater.inflate(R.layout.timeline_item_place, null);
            } else {
                rowView = inflater.inflate(R.layout.timeline_item_event, null);
            }
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // The views are looked up again on every bind, so the holder fields always point at the
        // layout of the row being bound.
        if (items.get(position).get("type").equals("place")) {
            holder.titleText = rowView.findViewById(R.id.title);
            holder.titleText.setText(items.get(position).get("title").toString());
            helper.applyFont(holder.titleText, "demi", context);
            helper.applyThemeTextColor(holder.titleText, context);
        } else {
            holder.timeText = rowView.findViewById(R.id.time);
            // In the event layout, the description view uses the id title.
            holder.descriptionText = rowView.findViewById(R.id.title);
            holder.timeText.setText(items.get(position).get("time").toString());
            holder.descriptionText.setText(items.get(position).get("description").toString());
            helper.applyFont(holder.timeText, "bold", context);
            helper.applyFont(holder.descriptionText, "regular", context);
            helper.applyThemeTextColor(holder.timeText, context);
            helper.applyThemeTextColor(holder.descriptionText, context);
        }


        return rowView;
    }

    public class ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView descriptionText;
    }

}
