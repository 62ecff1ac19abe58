/*
 * Backs a RecyclerView of dress-code colors for editing, reading the color of row j from three
 * parallel lists of red, green and blue components. Each row is bound either as a rounded color
 * swatch with change and delete buttons or, when its red value is 2, as a lone pick button. Clicks
 * are not handled here: each holder writes its adapter position into selectedColorIndex on the
 * hosting DresscodeEdit and calls showColorPicker or removeSelectedColor there. The three
 * list-swapping methods take fresh lists and differ only in which RecyclerView notification they
 * fire.
 */
package com.mivedor.quinceanera.Dresscode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;

public class DresscodeEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for fonts and localized labels, and cast to DresscodeEdit by every click handler, so it
     * must be that activity.
     */
    Context context;
    /**
     * reds alone sets the row count; greens and blues must be at least as long, or binding a row
     * throws IndexOutOfBoundsException.
     */
    private List<Integer> reds = null;
    private List<Integer> greens = null;
    private List<Integer> blues = null;
    UiHelper utils = new UiHelper();

    public DresscodeEditAdapter(Context context, List<Integer> reds, List<Integer> greens, List<Integer> blues) {
        this.context = context;
        this.reds = reds;
        this.greens = greens;
        this.blues = blues;
        LayoutInflater.from(context);
    }

    /**
     * Swaps in all three lists, then passes the last index to notifyItemInserted. The new lists must already
     * hold the added color, and reds must not be empty, or the index becomes -1.
     */
    public void appendColors(List<Integer> newReds, List<Integer> newGreens, List<Integer> newBlues) {
        reds = newReds;
        greens = newGreens;
        blues = newBlues;
        // For example, if reds grows from 3 to 4 entries, row 3 is reported as inserted and only
        // that row is bound.
        notifyItemInserted(reds.size() - 1);
    }

    /**
     * k is a position in the new lists. The lists are swapped before notifyItemRemoved(k) is called.
     */
    public void updateColorAt(List<Integer> newReds, List<Integer> newGreens, List<Integer> newBlues, int k) {
        reds = newReds;
        greens = newGreens;
        blues = newBlues;
        notifyItemRemoved(k);
    }

    // Very light colors get a thin grey border so they stay visible on a white background
    public void applyStroke(GradientDrawable shape, int r, int g, int b) {
        // The threshold is 690: (235, 235, 235) sums to 705 and gets the border, while (230, 230,
        // 230) sums to exactly 690 and does not. The width is 1 dp truncated to whole pixels, e.g.
        // 3 px at density 3.0.
        if (r + g + b > 770 - 80) {
            shape.setStroke((int)(1.0f * Resources.getSystem().getDisplayMetrics().density),
                    Color.argb(255,235,235,235));
        }

    }

    public void replaceColors(List<Integer> newReds, List<Integer> newGreens, List<Integer> newBlues) {
        reds = newReds;
        greens = newGreens;
        blues = newBlues;
        // Rebinds every visible row, for changes that are not a single insert or remove.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dresscode_edit_item,
                viewGroup, false);
        // One holder type serves every row; the layout carries all four controls and each bind
        // decides which are shown.
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int j) {

        // A red value of 2 marks the placeholder entry that only offers the pick button
        if (reds.get(j) != 2) {
            // A new drawable is built on every bind, with a 20 dp corner radius, e.g. 40 px at
            // density 2.0. Both branches set all four visibilities because a recycled holder may
            // still show the state of a row of the other kind.
            GradientDrawable imageViewBack = new GradientDrawable();
            imageViewBack.setColor(Color.argb(255, reds.get(j), greens.get(j), blues.get(j)));
            imageViewBack.setCornerRadius(20 * Resources.getSystem().getDisplayMetrics().density);
            // applyStroke only adds a border and never clears one; a recycled swatch still loses
            // an old border because it gets this fresh drawable.
            applyStroke(imageViewBack, reds.get(j), greens.get(j), blues.get(j));
            ((ColorViewHolder) viewHolder).colorSwatch.setBackgroundDrawable(imageViewBack);

            ((ColorViewHolder) viewHolder).colorSwatch.setVisibility(View.VISIBLE);
            ((ColorViewHolder) viewHolder).changeColorButton.setVisibility(View.VISIBLE);
            ((ColorViewHolder) viewHolder).deleteColorButton.setVisibility(View.VISIBLE);
            ((ColorViewHolder) viewHolder).pickColorButton.setVisibility(View.GONE);
        } else {
            ((ColorViewHolder) viewHolder).colorSwatch.setVisibility(View.GONE);
            ((ColorViewHolder) viewHolder).changeColorButton.setVisibility(View.GONE);
            ((ColorViewHolder) viewHolder).deleteColorButton.setVisibility(View.GONE);
            ((ColorViewHolder) viewHolder).pickColorButton.setVisibility(View.VISIBLE);
        }

        // Fonts and labels go on all three buttons at every bind, including the ones hidden for
        // this row.
        utils.applyFont(((ColorViewHolder) viewHolder).changeColorButton, "bold", context);
        utils.applyFont(((ColorViewHolder) viewHolder).pickColorButton, "bold", context);
        utils.applyFont(((ColorViewHolder) viewHolder).deleteColorButton, "bold", context);

        ((ColorViewHolder) viewHolder).changeColorButton.setText(
                utils.localize("Cambiar color", "Change color", "Alterar a cor", context));
        ((ColorViewHolder) viewHolder).pickColorButton.setText(
                utils.localize("Elegir color", "Pick color", "Escolher a cor", context));
        ((ColorViewHolder) viewHolder).deleteColorButton.setText(
                utils.localize("Eliminar", "Delete", "Excluir", context));

    }

    @Override
    public int getItemCount() {
        return reds.size();
    }

    /**
     * Click handlers are attached once per holder and read getAdapterPosition() when clicked. The
     * context must be a DresscodeEdit, or the cast throws ClassCastException.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder; the row layout must contain these ids with these view types,
         * or the casts throw ClassCastException.
         */
        ImageButton colorSwatch;
        Button changeColorButton;
        Button pickColorButton;
        Button deleteColorButton;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorSwatch = (ImageButton) itemView.findViewById(R.id.colorButton);
            changeColorButton = (Button) itemView.findViewById(R.id.changeColorButton);
            pickColorButton = (Button) itemView.findViewById(R.id.pickColorButton);
            deleteColorButton = (Button) itemView.findViewById(R.id.deleteColorButton);

            changeColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION (-1) while the row is being removed or the
                    // data changed and layout is pending; returning early keeps -1 out of
                    // selectedColorIndex.
                    if (ColorViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((DresscodeEdit) context).selectedColorIndex = ColorViewHolder.this.getAdapterPosition();
                    ((DresscodeEdit) context).showColorPicker();
                }
            });

            // Does the same as the change button, so the placeholder row opens the picker for its
            // own position.
            pickColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ColorViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((DresscodeEdit) context).selectedColorIndex = ColorViewHolder.this.getAdapterPosition();
                    ((DresscodeEdit) context).showColorPicker();
                }
            });

            // Records the position the same way, then calls removeSelectedColor instead of opening
            // the picker.
            deleteColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ColorViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((DresscodeEdit) context).selectedColorIndex = ColorViewHolder.this.getAdapterPosition();
                    ((DresscodeEdit) context).removeSelectedColor();
                }
            });
        }
    }
}
