/*
 * Displays a read-only list of padrinos, one row per map, showing its title, name and photo.
 * onCreateViewHolder inflates padrinos_item and caches its three views in PadrinoViewHolder.
 * onBindViewHolder fills those views from the map at that position, then applies fonts, a photo
 * border and the theme text color. The context must be the Padrinos activity, because binding
 * casts it to reach its picassoTargets list. updateItems swaps in a new list and redraws every
 * row.
 */
package com.mivedor.quinceanera.Padrinos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class PadrinosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the list passed in rather than a copy; updateItems replaces the reference.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    UiHelper helper = new UiHelper();

    public PadrinosAdapter(Context context, List<Map<String, Object>> dataItems) {
        super();

        this.context = context;

        this.items = dataItems;

        LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View photosView = inflater.inflate(R.layout.padrinos_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new PadrinoViewHolder(photosView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PadrinoViewHolder itemHolder;
        itemHolder = (PadrinoViewHolder)holder;

        // Every map needs non-null title, name and photo values, since each one is turned to text
        // with toString.
        itemHolder.titleView.setText(items.get(position).get("title").toString());
        itemHolder.nameView.setText(items.get(position).get("name").toString());
        // The cast requires the context to be the Padrinos activity; its picassoTargets list goes
        // to the image loader, with emptyuserphoto as the fallback image.
        helper.loadImageWithFallback(items.get(position).get("photo").toString(), "emptyuserphoto", itemHolder.photoView, ((Padrinos)context).picassoTargets, true, context);

        helper.applyFont(itemHolder.titleView, "bold", context);
        helper.applyFont(itemHolder.nameView, "demi", context);

        // Border values are passed as given on every bind, because a recycled holder may be shown
        // again.
        helper.styleImageBorder(itemHolder.photoView, 30, 2, context);

        helper.applyThemeTextColor(itemHolder.nameView, context);
        helper.applyThemeTextColor(itemHolder.titleView, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list and redraws every row, so it suits a full refresh rather than a
     * single insert.
     */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class PadrinoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, nameView;
        ImageView photoView;

        public PadrinoViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            nameView = itemView.findViewById(R.id.name);
            photoView = itemView.findViewById(R.id.imageView);
        }
    }
}
