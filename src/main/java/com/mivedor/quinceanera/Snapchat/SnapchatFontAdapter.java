/*
 * Lists font names and previews each one with the text of the SnapchatEditor text layer chosen by
 * fontTargetIndex. A check icon marks the font that layer already uses. Every bind reads the
 * editor's textLayers and fontTargetIndex again, so the context must be that editor and the index
 * must point at a real layer before the list is shown or refreshed. Tapping a row passes its
 * position to the editor's applyFont.
 */
package com.mivedor.quinceanera.Snapchat;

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

public class SnapchatFontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    UiHelper utils = new UiHelper();

    private List<String> items = null;
    Context context;

    public SnapchatFontAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Swaps in a new font list and redraws all rows.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        FontViewHolder fontHolder = (FontViewHolder) holder;

        // A non-empty "text" value is shown as it is. The exception is the marker "[empty]", which
        // becomes the localized word "Text". A missing or empty value falls back to the layer's
        // localized textEs/textEn/textPt defaults.
        if (
                ((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("text") != null &&
                        ((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("text").toString().length() > 0
        ) {
            if (((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("text").toString().equals("[empty]")) {
                fontHolder.exampleText.setText(utils.localize("Texto", "Text", "Texto", context));

            } else {
                fontHolder.exampleText.setText(((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("text").toString());
            }

        } else {
            String title = utils.localize(
                    ((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("textEs").toString(),
                    ((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("textEn").toString(),
                    ((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("textPt").toString(),
                    context
            );

            fontHolder.exampleText.setText(title);

        }

        // The row's own font name styles the preview, so each row shows the same text in a
        // different font.
        utils.applyFont(fontHolder.exampleText, items.get(pos), context);
        // The icon is hidden first because holders are recycled; without this, a reused row would
        // keep the check mark from the font it showed before.
        fontHolder.choiceIcon.setVisibility(View.INVISIBLE);

        // Case is ignored, so a layer font "Bold" marks the row "bold".
        if (((SnapchatEditor) context).textLayers.get(((SnapchatEditor) context).fontTargetIndex).get("font").toString().toLowerCase().equals(items.get(pos).toLowerCase())) {
            fontHolder.choiceIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_editor_item_font, parent, false);

        FontViewHolder holder = new FontViewHolder(view);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        TextView exampleText;
        ImageView choiceIcon;

        public FontViewHolder(View view) {
            super(view);
            exampleText = (TextView) view.findViewById(R.id.exampleTextView);
            choiceIcon = (ImageView) view.findViewById(R.id.choiceIcon);

            // The whole row is the touch target, not only the preview text.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SnapchatEditor) getOuter().context).applyFont(getAdapterPosition());
                }
            });
        }

        final SnapchatFontAdapter getOuter() {
            return SnapchatFontAdapter.this;
        }
    }
}
