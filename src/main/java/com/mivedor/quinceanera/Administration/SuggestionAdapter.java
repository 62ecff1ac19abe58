/*
 * Lists feature and section suggestions that users can vote on or ask to be notified about. Each
 * row is built from one map holding localized titles and descriptions, an icon name, a vote count
 * and two ids. The adapter's context must be a Suggestions activity. Binding reads its
 * subscribedIds and votedIds to label the notify and vote buttons, and taps call its toggleNotify
 * or toggleVote with the row position. The more button only changes the row locally, expanding or
 * collapsing the description with an animated transition.
 */
package com.mivedor.quinceanera.Administration;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionManager;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map must hold non-null icon, titleEs/titleEn/titlePt, isSection, votes and
     * descriptionEs/descriptionEn/descriptionPt entries, because binding calls toString on them.
     * purchaseId and votesId are read only when the matching id list in the activity is non-empty.
     */
    private List<Map<String, Object>> items = null;
    UiHelper helper = new UiHelper();
    Context context;

    public class SuggestionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageButton icon;
        TextView title;
        TextView type;
        TextView votesTitle;
        TextView votes;
        Button notifyButton;
        Button voteButton;
        TextView description;
        Button moreButton;
        public SuggestionViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.view);
            icon = (ImageButton) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            type = (TextView) itemView.findViewById(R.id.type);
            votesTitle = (TextView) itemView.findViewById(R.id.votesTitle);
            votes = (TextView) itemView.findViewById(R.id.votes);
            notifyButton = (Button) itemView.findViewById(R.id.notifyButton);
            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps on a holder that no longer maps to an adapter position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((Suggestions) getAdapter().context).toggleNotify(getAdapterPosition());
                    // Rebinds this row right away so onBindViewHolder relabels the notify button
                    // from subscribedIds as they stand after the toggle call.
                    getAdapter().notifyItemChanged(getAdapterPosition());
                }
            });
            voteButton = (Button) itemView.findViewById(R.id.voteButton);
            voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((Suggestions) getAdapter().context).toggleVote(getAdapterPosition());
                }
            });
            description = (TextView) itemView.findViewById(R.id.description);
            moreButton = (Button) itemView.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A description showing one line is expanded to at most 200 lines and taken
                    // out of single-line mode. Any other max-line count collapses it back to one
                    // line, so each tap flips between the two states.
                    if (description.getMaxLines() == 1) {
                        description.setMaxLines(200);
                        description.setSingleLine(false);
                    } else {
                        description.setMaxLines(1);
                    }
                    // Animates the container's size change caused by the new line count.
                    TransitionManager.beginDelayedTransition(container);
                }
            });
        }

        private SuggestionAdapter getAdapter() {
            return SuggestionAdapter.this;
        }
    }

    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public SuggestionAdapter(Context context, List<Map<String, Object>> items) {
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
        SuggestionViewHolder itemHolder = (SuggestionViewHolder) holder;
        // The helper turns the icon name into a drawable id. If that leaves the view without a
        // drawable, the bundled "emptyicon" drawable is looked up by name instead.
        itemHolder.icon.setImageResource(helper.getDrawableId(items.get(position).get("icon").toString(),
                context));
        if (itemHolder.icon.getDrawable() == null) {
            itemHolder.icon.setImageResource(context.getResources().getIdentifier("emptyicon",
                    "drawable",
                    context.getPackageName()));
        }
        // Guarded because the fallback lookup can also leave no drawable. Whichever drawable is
        // shown gets an opaque black tint, and SRC_ATOP keeps the drawable's own alpha shape.
        if (itemHolder.icon.getDrawable() != null) {
            itemHolder.icon.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        itemHolder.title.setText(helper.localize(items.get(position).get("titleEs").toString(),
                items.get(position).get("titleEn").toString(),
                items.get(position).get("titlePt").toString(),
                context));
        // isSection is parsed from its string form, so only "true" in any letter case marks the
        // row as a section. For example "TRUE" gives Section, while "false", "yes" or "1" all give
        // Feature.
        if (Boolean.parseBoolean(items.get(position).get("isSection").toString())) {
            itemHolder.type.setText(helper.localize("Sección", "Section", "Seção", context));
        } else {
            itemHolder.type.setText(helper.localize("Función", "Feature", "Função", context));
        }
        // The default label is set first because recycled holders keep the text of the row they
        // showed last. It is replaced only when subscribedIds is non-empty and contains this row's
        // purchaseId.
        itemHolder.notifyButton.setText(helper.localize("Avisarme",
                "Notify me",
                "Notifique-me",
                context));
        if (((Suggestions) context).subscribedIds != null && ((Suggestions) context).subscribedIds.size() > 0) {
            if (((Suggestions) context).subscribedIds.contains(items.get(position).get("purchaseId").toString())) {
                itemHolder.notifyButton.setText(helper.localize("Te avisaremos",
                        "We will notify you",
                        "Iremos notificá-lo",
                        context));
            } else {
                itemHolder.notifyButton.setText(helper.localize("Avisarme",
                        "Notify me",
                        "Notifique-me",
                        context));
            }
        }
        itemHolder.votesTitle.setText(helper.localize("Votos:",
                "Votes:",
                "Votos:",
                context));
        // Shows the stored value's string form as it is. A Long 12 displays as "12", while a
        // Double 12 displays as "12.0".
        itemHolder.votes.setText(items.get(position).get("votes").toString());
        // The vote button follows the same reset pattern as the notify button. It first gets the
        // outlined style with colored text. It switches to the solid style with white text only
        // when votedIds contains this row's votesId, so a recycled holder cannot keep a VOTED look
        // from another row.
        helper.styleButtonWithColor(itemHolder.voteButton, 76, 218, 100);
        itemHolder.voteButton.setTextColor(Color.argb(255, 76, 218, 100));
        itemHolder.voteButton.setText(helper.localize("VOTAR", "VOTE", "VOTAR", context));
        if (((Suggestions) context).votedIds != null && ((Suggestions) context).votedIds.size() > 0) {
            if (((Suggestions) context).votedIds.contains(items.get(position).get("votesId").toString())) {
                itemHolder.voteButton.setText(helper.localize("VOTADO",
                        "VOTED",
                        "VOTADO",
                        context));
                helper.styleSolidButton(itemHolder.voteButton, 76, 218, 100);
                itemHolder.voteButton.setTextColor(Color.argb(255, 255, 255, 255));
            } else {
                itemHolder.voteButton.setText(helper.localize("VOTAR",
                        "VOTE",
                        "VOTAR",
                        context));
                helper.styleButtonWithColor(itemHolder.voteButton, 76, 218, 100);
                itemHolder.voteButton.setTextColor(Color.argb(255, 76, 218, 100));
            }
        }
        itemHolder.description.setText(helper.localize(items.get(position).get("descriptionEs").toString(),
                items.get(position).get("descriptionEn").toString(),
                items.get(position).get("descriptionPt").toString(),
                context));
        itemHolder.moreButton.setText(helper.localize("Más", "More", "Mais", context));
        // Fonts are applied on every bind because the holder constructor sets none.
        helper.applyFont(itemHolder.title, "demi", context);
        helper.applyFont(itemHolder.type, "regular", context);
        helper.applyFont(itemHolder.votes, "bold", context);
        helper.applyFont(itemHolder.votesTitle, "regular", context);
        helper.applyFont(itemHolder.notifyButton, "bold", context);
        helper.applyFont(itemHolder.voteButton, "bold", context);
        helper.applyFont(itemHolder.description, "regular", context);
        helper.applyFont(itemHolder.moreButton, "demi", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, leaving the attach step to
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestions_item, parent, false);
        return new SuggestionViewHolder(view);
    }

}
