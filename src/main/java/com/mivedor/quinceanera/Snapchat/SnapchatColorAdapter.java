/*
 * Shows the editor's color layers as RecyclerView rows, each from a map holding
 * titleEs/titleEn/titlePt, a "color" map and an optional "invisible" flag. Binding builds a
 * rounded swatch from the color, adds a grey border to near-white colors, and picks an eye icon
 * from the flag. Taps on the swatch or the eye call back into the SnapchatEditor passed as
 * context, with the row's adapter position and the layer kind "colors", so the context must be
 * that editor.
 */
package com.mivedor.quinceanera.Snapchat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapchatColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    UiHelper utils = new UiHelper();

    /**
     * Every row is read from this list, so getItemCount and binding need it non-null.
     */
    private List<Map<String, Object>> items = null;
    Context context;

    public SnapchatColorAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference and redraws every row, since no finer change notice is sent.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        ColorViewHolder colorHolder = (ColorViewHolder) holder;

        String title = utils.localize(
                items.get(pos).get("titleEs").toString(),
                items.get(pos).get("titleEn").toString(),
                items.get(pos).get("titlePt").toString(),
                context
        );

        colorHolder.title.setText(title);

        // The color map goes to the editor's parseColor for the fill, and its red, green and blue
        // entries are read again below for the border test.
        HashMap map = (HashMap) items.get(pos).get("color");
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(((SnapchatEditor) context).parseColor(map));
        // The 15dp corner radius is turned into pixels with the system display density.
        bgShape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);

        // very light colors get a thin grey border
        if ((Float.parseFloat(map.get("red").toString()) * 255 + Float.parseFloat(map.get("green").toString()) * 255 + Float.parseFloat(map.get("blue").toString()) * 255) > 690) {
            bgShape.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density), Color.argb(1 * 255, 235, 235, 235));
        }

        colorHolder.colorButton.setBackgroundDrawable(bgShape);

        // The flag is read through toString, so a Boolean true and the string "true" both count as
        // hidden. A missing flag leaves the layer visible.
        if (items.get(pos).get("invisible") != null && Boolean.parseBoolean(items.get(pos).get("invisible").toString())) {
            colorHolder.showButton.setImageResource(R.drawable.invisible);
            colorHolder.showButton.setColorFilter(Color.argb(1 * 255, 199, 199, 199));

        } else {
            colorHolder.showButton.setImageResource(R.drawable.visible);
            colorHolder.showButton.setColorFilter(Color.argb(1 * 255, 0, 0, 0));
        }

        utils.applyFont(colorHolder.title, "regular", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_editor_item_color, parent, false);

        ColorViewHolder holder = new ColorViewHolder(view);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so any holder can be reused for any position.
        return 1;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageButton colorButton;
        ImageButton showButton;

        public ColorViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            colorButton = (ImageButton) view.findViewById(R.id.colorButton);
            showButton = (ImageButton) view.findViewById(R.id.showButton);

            // getAdapterPosition is read at click time, so the editor gets the row's current
            // position even after the list has shifted since binding.
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SnapchatEditor) getOuter().context).selectLayer(getAdapterPosition(), "colors");
                }
            });

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SnapchatEditor) getOuter().context).toggleVisibility(getAdapterPosition(), "colors");
                }
            });
        }

        /**
         * Gives the anonymous listeners access to the enclosing adapter's context.
         */
        final SnapchatColorAdapter getOuter() {
            return SnapchatColorAdapter.this;
        }
    }
}
