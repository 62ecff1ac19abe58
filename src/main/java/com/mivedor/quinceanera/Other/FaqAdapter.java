/*
 * Fills a RecyclerView with FAQ entries. On each bind, UiHelper.localize picks one of the three
 * language variants for both the question and the answer. Stored escaped line breaks then become
 * real ones, and the two fonts are applied. The adapter keeps the caller's list reference, not a
 * copy, and updateItems swaps it for a new one and redraws every row.
 */
package com.mivedor.quinceanera.Other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

/**
 * One row per FAQ or Q&A document: the question (titleEs, titleEn, titlePt) over its answer
 * (textEs, textEn, textPt), in the saved language. Stored text uses a literal backslash-n for a
 * line break, as the footer does.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    private List<Map<String, Object>> items;
    UiHelper helper = new UiHelper();
    Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView question;
        TextView answer;

        public ViewHolder(View v) {
            super(v);
            this.question = (TextView) v.findViewById(R.id.question);
            this.answer = (TextView) v.findViewById(R.id.answer);
        }
    }

    public FaqAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Rows are redrawn from the new reference; later changes the caller makes to this list show up
     * on the next bind.
     */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        // All six keys must be present and non-null, since toString is called on each. The replace
        // turns a backslash followed by n into a newline, so a stored "Hi", backslash, n, "there"
        // shows on two lines.
        holder.question.setText(helper.localize(item.get("titleEs").toString(), item.get("titleEn").toString(), item.get("titlePt").toString(), context).replace("\\n", "\n"));
        holder.answer.setText(helper.localize(item.get("textEs").toString(), item.get("textEn").toString(), item.get("textPt").toString(), context).replace("\\n", "\n"));
        helper.applyFont(holder.question, "demi", context);
        helper.applyFont(holder.answer, "regular", context);
    }
}
