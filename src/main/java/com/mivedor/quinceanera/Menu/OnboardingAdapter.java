/*
 * Shows onboarding images, one row per map whose "image" entry names a drawable. A localized
 * "done" title and image appear only on the first row. No listeners are set, so the rows are
 * display-only.
 */
package com.mivedor.quinceanera.Menu;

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

public class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Map<String,Object>> items = null;

    Context context;

    UiHelper helper = new UiHelper();

    public OnboardingAdapter(Context context, List<Map<String,Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        OnboardingViewHolder holder = (OnboardingViewHolder) viewHolder;

        // getIdentifier looks up the drawable by name at run time and returns 0 when no drawable
        // has that name.
        int resID = context.getResources().getIdentifier(items.get(position).get("image").toString() , "drawable", context.getPackageName());
        holder.imageView.setImageResource(resID);

        // The label text and font are applied on every bind, although they are the same for every
        // row.
        holder.doneTitle.setText(helper.localize("HECHO","DONE","FEITO",context));
        helper.applyFont(holder.doneTitle,"bold",context);
        //Hide done message
        holder.doneTitle.setVisibility(View.GONE);
        holder.doneImage.setVisibility(View.GONE);

        // Holders are recycled, so the done views are set to GONE above before this check. Without
        // that reset, a holder first bound at position 0 would keep showing them when reused for a
        // later row.
        if(position == 0){
            //Only show done title on first item
            holder.doneTitle.setVisibility(View.VISIBLE);
            holder.doneImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.onboarding_item, parent, false);
        OnboardingViewHolder vh = new OnboardingViewHolder(v);
        return vh;
    }

    public class OnboardingViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView doneTitle;
        ImageView doneImage;

        public OnboardingViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image);
            doneTitle = (TextView) v.findViewById(R.id.doneTitle);
            doneImage = (ImageView) v.findViewById(R.id.doneImage);

        }

    }

}
