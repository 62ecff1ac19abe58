/*
 * Lists gifts in a RecyclerView from two parallel lists: items holds each gift's fields, and ids
 * holds the matching document id at the same index. Binding sets the title and loads the photo,
 * falling back to the empty gift image. A tap starts Wishlist with the gift's id and fields as
 * extras. updateItems replaces both lists in one call, which keeps them aligned.
 */
package com.mivedor.quinceanera.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.UiHelper;
import com.mivedor.quinceanera.R;

import java.util.List;
import java.util.Map;

/**
 * Binds one gift card per row: photo and title. A tap opens the gift in Wishlist. Each item map
 * must hold "photo", "title", "description", "link" and an integer "reservation".
 */
public class WishlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private List<Map<String, Object>> items = null;
    /**
     * Must line up with items: entry i is the document id of the gift at items index i.
     */
    private List<String> ids = null;

    UiHelper uiHelper = new UiHelper();

    public WishlistAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void updateItems(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        // The title must be non-null, since toString is called on it.
        viewHolder.titleView.setText(items.get(position).get("title").toString());

        // context must be a WishlistCollection; its targets are passed to the image loader.
        uiHelper.loadImageWithFallback(items.get(position).get("photo").toString(), "emptygiftphoto", viewHolder.photo, ((WishlistCollection) context).targets, true, context);

        uiHelper.applyFont(viewHolder.titleView, "demi", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_item, parent, false);
        return new WishlistAdapter.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.title);

            // Reads items when clicked, so it sees the list as it stands at that moment.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current index, or NO_POSITION while the
                    // row is being removed or the data redrawn; such clicks are ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Map<String, Object> gift = items.get(position);
                    Intent intent = new Intent(context, Wishlist.class);
                    // Uses the same index as gift, so the id and the fields belong to one entry as
                    // long as the two lists stay aligned.
                    intent.putExtra("idString", ids.get(getAdapterPosition()));
                    intent.putExtra("photo", gift.get("photo").toString());
                    intent.putExtra("title", gift.get("title").toString());
                    intent.putExtra("description", gift.get("description").toString());
                    intent.putExtra("link", gift.get("link").toString());
                    // Firestore returns whole numbers as Long, so going through toString and
                    // parseInt turns 1L into the int 1; non-numeric text or a value beyond int
                    // range throws NumberFormatException.
                    intent.putExtra("reservation", Integer.parseInt(gift.get("reservation").toString()));
                    // Started from the adapter's context, which binding already requires to be a
                    // WishlistCollection activity, so no new-task flag is needed.
                    context.startActivity(intent);
                }
            });
        }
    }
}
