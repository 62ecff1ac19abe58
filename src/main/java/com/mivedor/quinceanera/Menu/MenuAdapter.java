/*
 * RecyclerView adapter that lays out menu entries in rows of one or two tiles, pairing entry i of
 * the first list with entry i of the second. Each entry is a map read by key: storyboard,
 * storyboardId, title, titleEs, titleEn, titlePt and icon. getItemViewType picks type 1 or 2,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in titles, icons and
 * menu colours. A tapped tile calls onFirstColumnClick or onSecondColumnClick with the row
 * position and the shown title. That method saves the title, then either opens the entry's screen
 * or, for Purchase entries, clears event prefs and finishes the hosting Menu.
 */
package com.mivedor.quinceanera.Menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Left-column entries. Its size sets the row count, so it must be non-null before the
     * RecyclerView asks for items.
     */
    private List<Map<String,Object>> firstItems = null;
    /**
     * Right-column entries. This list may be shorter than firstItems; rows past its end show one
     * tile.
     */
    private List<Map<String,Object>> secondItems = null;
    UiHelper helper = new UiHelper();

    /**
     * Used for prefs, localisation and launching screens. The Purchase branches of the click
     * handlers cast it to Menu, so in that case it must be a Menu activity.
     */
    Context context;

    /**
     * Holder for menu_item_1 rows: one tile whose container and icon both report a first-column
     * click.
     */
    public class SingleItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        RelativeLayout container;
        ImageButton icon;
        TextView title;

        public SingleItemViewHolder(View v) {
            super(v);
            this.rootLayout = (LinearLayout) v.findViewById(R.id.view);
            this.container = (RelativeLayout) v.findViewById(R.id.view1);
            this.icon = (ImageButton) v.findViewById(R.id.icon1);
            this.title = (TextView) v.findViewById(R.id.title1);

            // Container and icon share one action, so tapping either part of the tile behaves the
            // same.
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) while the row is detached or
                    // being rebound, and onFirstColumnClick ignores negative positions. The title
                    // sent is the displayed, upper-cased text, not the raw map value.
                    getAdapter().onFirstColumnClick(getAdapterPosition(), title.getText().toString());
                }
            });

            this.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onFirstColumnClick(getAdapterPosition(), title.getText().toString());
                }
            });
        }
        final MenuAdapter getAdapter() {
            return MenuAdapter.this;
        }
    }

    /**
     * Holder for menu_item_2 rows: the left tile maps to firstItems and the right tile maps to
     * secondItems, both at the same adapter position.
     */
    public class DoubleItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;

        RelativeLayout container1;
        ImageButton icon1;
        TextView title1;

        RelativeLayout container2;
        ImageButton icon2;
        TextView title2;

        public DoubleItemViewHolder(View v) {
            super(v);

            this.rootLayout = (LinearLayout) v.findViewById(R.id.view);

            this.container1 = (RelativeLayout) v.findViewById(R.id.view1);
            this.icon1 = (ImageButton) v.findViewById(R.id.icon1);
            this.title1 = (TextView) v.findViewById(R.id.title1);

            this.container2 = (RelativeLayout) v.findViewById(R.id.view2);
            this.icon2 = (ImageButton) v.findViewById(R.id.icon2);
            this.title2 = (TextView) v.findViewById(R.id.title2);

            this.container1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onFirstColumnClick(getAdapterPosition(), title1.getText().toString());
                }
            });

            this.icon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onFirstColumnClick(getAdapterPosition(), title1.getText().toString());
                }
            });

            this.container2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onSecondColumnClick(getAdapterPosition(), title2.getText().toString());
                }
            });

            this.icon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onSecondColumnClick(getAdapterPosition(), title2.getText().toString());
                }
            });
        }
        final MenuAdapter getAdapter() {
            return MenuAdapter.this;
        }
    }

    public MenuAdapter(Context context, List<Map<String,Object>> firstItems, List<Map<String,Object>> secondItems) {
        this.context = context;
        this.firstItems = firstItems;
        this.secondItems = secondItems;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Reads the entry at pos in firstItems. The displayed title is saved under storyboardId +
     * "NavigationTitle"; for example, storyboardId "Gallery" gives the key
     * "GalleryNavigationTitle". Negative positions do nothing.
     */
    public void onFirstColumnClick(int pos, String title) {
        if (pos >= 0)
        {
            // The title is saved before the branch, so it is stored even for a Purchase entry that
            // closes the menu.
            helper.saveString(firstItems.get(pos).get("storyboardId").toString() + "NavigationTitle", title, this.context);
            // Purchase clears the current event and closes the menu
            if (firstItems.get(pos).get("storyboard").toString().contains("Purchase")) {
                ((Menu)context).prefs.edit().putString("eventNumber", "").apply();
                ((Menu)context).prefs.edit().putInt("userId", 0).apply();
                ((Menu)context).finish();
            }
            else {
                // Any other entry opens the screen named by its storyboard value and passes its
                // storyboardId along.
                helper.openActivity(firstItems.get(pos).get("storyboard").toString(), firstItems.get(pos).get("storyboardId").toString(), this.context);
            }
        }
    }

    /**
     * Same flow as onFirstColumnClick, but it indexes secondItems. Only the right tile of a type-2
     * row calls it, so an entry exists at pos whenever the row was laid out as two tiles.
     */
    public void onSecondColumnClick(int pos, String title) {
        if (pos >= 0)
        {
            helper.saveString(secondItems.get(pos).get("storyboardId").toString() + "NavigationTitle", title, this.context);
            // The check uses contains, not equals, so any storyboard value that includes
            // "Purchase" takes this branch. getItemViewType, by contrast, compares with equals.
            if (secondItems.get(pos).get("storyboard").toString().contains("Purchase")) {
                ((Menu)context).prefs.edit().putString("eventNumber", "").apply();
                ((Menu)context).prefs.edit().putInt("userId", 0).apply();
                ((Menu)context).finish();
            }
            else {
                helper.openActivity(secondItems.get(pos).get("storyboard").toString(), secondItems.get(pos).get("storyboardId").toString(), this.context);
            }
        }
    }

    /**
     * Replaces both lists and redraws every row. The lists are kept as passed, not copied, so
     * later edits to them only appear after another notify call.
     */
    public void updateItems(List<Map<String,Object>> firstItems, List<Map<String,Object>> secondItems) {
        this.firstItems = firstItems;
        this.secondItems = secondItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One row per first-column entry. Entries in secondItems beyond this count are never
        // shown.
        return this.firstItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A row gets two tiles only when its first entry is neither Administration nor Purchase
        // and secondItems has an entry at the same index. Example: with 5 first and 3 second
        // entries, rows 0–2 are type 2 unless their first entry is Administration or Purchase, and
        // rows 3–4 are type 1. A second entry paired with an Administration or Purchase row is not
        // shown.
        if (!this.firstItems.get(position).get("storyboard").toString().equals("Administration") && !this.firstItems.get(position).get("storyboard").toString().equals("Purchase") && this.secondItems.size() > position) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own view type, which onCreateViewHolder chose from
        // getItemViewType, so each cast below matches the inflated layout.
        int type = holder.getItemViewType();

        switch (type) {
            case 1:
                SingleItemViewHolder singleItemViewHolder = (SingleItemViewHolder) holder;

                // A non-empty title value wins; otherwise helper.localize picks among the three
                // language fields. Both paths upper-case the text. Every key read here must exist
                // in the map, since each value is converted with toString.
                if (firstItems.get(position).get("title").toString().length() > 0) {
                    singleItemViewHolder.title.setText(firstItems.get(position).get("title").toString().toUpperCase());
                }
                else {
                    singleItemViewHolder.title.setText(helper.localize(firstItems.get(position).get("titleEs").toString(), firstItems.get(position).get("titleEn").toString(), firstItems.get(position).get("titlePt").toString(), this.context).toUpperCase());
                }
                // The icon value is a resource name that helper.getDrawableId turns into a
                // drawable id for this context.
                singleItemViewHolder.icon.setImageResource(helper.getDrawableId(firstItems.get(position).get("icon").toString(), this.context));

                helper.applyFont(singleItemViewHolder.title, "demi", this.context);
                singleItemViewHolder.title.setTextColor(helper.getMenuTextColor(this.context));
                // SRC_ATOP keeps the icon's shape and paints it in the same colour as the menu
                // text.
                singleItemViewHolder.icon.getDrawable().setColorFilter(helper.getMenuTextColor(this.context), PorterDuff.Mode.SRC_ATOP);
                singleItemViewHolder.rootLayout.setBackgroundColor(helper.getMenuBackgroundColor(this.context));

                break;
            case 2:
                DoubleItemViewHolder doubleItemViewHolder = (DoubleItemViewHolder) holder;

                if (firstItems.get(position).get("title").toString().length() > 0) {
                    doubleItemViewHolder.title1.setText(firstItems.get(position).get("title").toString().toUpperCase());
                }
                else {
                    doubleItemViewHolder.title1.setText(helper.localize(firstItems.get(position).get("titleEs").toString(), firstItems.get(position).get("titleEn").toString(), firstItems.get(position).get("titlePt").toString(), this.context).toUpperCase());
                }
                doubleItemViewHolder.icon1.setImageResource(helper.getDrawableId(firstItems.get(position).get("icon").toString(), this.context));

                // The right tile follows the same title and icon rules, using secondItems at the
                // same position. getItemViewType only returns 2 when that entry exists.
                if (secondItems.get(position).get("title").toString().length() > 0) {
                    doubleItemViewHolder.title2.setText(secondItems.get(position).get("title").toString().toUpperCase());
                }
                else {
                    doubleItemViewHolder.title2.setText(helper.localize(secondItems.get(position).get("titleEs").toString(), secondItems.get(position).get("titleEn").toString(), secondItems.get(position).get("titlePt").toString(), this.context).toUpperCase());
                }
                doubleItemViewHolder.icon2.setImageResource(helper.getDrawableId(secondItems.get(position).get("icon").toString(), this.context));

                // Both titles get the same font and colour as single rows, so one- and two-tile
                // rows look alike.
                helper.applyFont(doubleItemViewHolder.title1, "demi", this.context);
                helper.applyFont(doubleItemViewHolder.title2, "demi", this.context);
                doubleItemViewHolder.title1.setTextColor(helper.getMenuTextColor(this.context));
                doubleItemViewHolder.title2.setTextColor(helper.getMenuTextColor(this.context));
                doubleItemViewHolder.icon1.getDrawable().setColorFilter(helper.getMenuTextColor(this.context), PorterDuff.Mode.SRC_ATOP);
                doubleItemViewHolder.icon2.getDrawable().setColorFilter(helper.getMenuTextColor(this.context), PorterDuff.Mode.SRC_ATOP);
                doubleItemViewHolder.rootLayout.setBackgroundColor(helper.getMenuBackgroundColor(this.context));

                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the single-tile layout. Any other value, which is 2 from
        // getItemViewType, gets the two-tile layout.
        switch (viewType) {
            case 1:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_1, parent, false);
                return new SingleItemViewHolder(view1);
            default:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_2, parent, false);
                return new DoubleItemViewHolder(view2);
        }
    }
}
