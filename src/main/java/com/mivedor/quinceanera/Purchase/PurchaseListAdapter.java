/*
 * Builds the purchase screen's list of offer cards, section headers and purchasable sections or
 * features, and keeps the host Purchase activity's selection and running total in step with each
 * row's add and remove buttons. Each row's map chooses its view type: isDiscount true gives an
 * offer card, a header key gives a header, and anything else gives a product row. getItemViewType,
 * onCreateViewHolder and onBindViewHolder must agree on these three tests. Price text comes from
 * getPriceText, which layers remote config prices, stored discounts and a local price table over
 * the item's own price. Shared state such as selectedItems, totalPrice, prefs and the price tables
 * lives on the context, which must be a Purchase activity.
 */
package com.mivedor.quinceanera.Purchase;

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
import java.util.Locale;
import java.util.Map;

public class PurchaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity, cast to Purchase wherever selection, prices, prefs or analytics are needed.
     */
    Context context;

    /**
     * Sections
     */
    private List<Map<String, Object>> items = null; // data source of the list adapter

    UiHelper utils = new UiHelper();

    public PurchaseListAdapter(Context context, List<Map<String, Object>> data) {

        this.context = context;

        this.items = data;

        LayoutInflater.from(context);
    }

    /**
     * Works through the price sources in order, and each later source overrides the earlier ones:
     * the item's own price, then a positive remote config price, then a stored section discount,
     * then conversion through the local price table.
     */
    public String getPriceText(Map<String, Object> item) {
        // Fallback text. Every item passed here must carry price and purchaseId, since both are
        // read with toString.
        String priceText = item.get("price").toString();

        // Use the store price when the product has one
        if (isPaid(item.get("purchaseId").toString())) {
            // Prices of one or more are shown as whole numbers and smaller ones with cents, so
            // 4.99 becomes "5" and 0.99 stays "0.99". Locale.ENGLISH keeps a dot as the decimal
            // separator whatever the device language, so the same text is used as the table key
            // below.
            if (getPrice(item.get("purchaseId").toString()) >= 1) {
                priceText = String.format(Locale.ENGLISH, "%.0f", getPrice(item.get("purchaseId").toString()));
            }
            else {
                priceText = String.format(Locale.ENGLISH, "%.2f", getPrice(item.get("purchaseId").toString()));
            }
        }
        // Use a stored section discount price, if any
        if (((Purchase) context).sectionDiscountIds.contains((item.get("purchaseId").toString())) && ((Purchase) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString(), 100) != 100) {
            if (((Purchase) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString(), 100) >= 1) {
                priceText = String.format(Locale.ENGLISH, "%.0f", ((Purchase) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString(), 100));
            }
            else {
                priceText = String.format(Locale.ENGLISH, "%.2f", ((Purchase) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString(), 100));
            }
        }
        // Map the price through the local price table, if one is loaded
        if (((Purchase) context).priceLocale != null && ((Purchase) context).priceLocale.length() > 0 && ((Purchase) context).priceTable != null && ((Purchase) context).priceTable.size() > 0) {
            // Only price texts that have an entry in the table are converted, with the table's
            // currency entry appended. Any other price, or a missing or empty locale or table,
            // ends with a dollar sign instead.
            if (((Purchase) context).priceTable.get(priceText) != null) {
                return ((Purchase) context).priceTable.get(priceText) + ((Purchase) context).priceTable.get("currency").toString();
            }
        }

        return priceText + "$";
    }

    /**
     * Reads the remote config value keyed by the product's purchaseId, and any positive value
     * counts as a store price.
     */
    public boolean isPaid(String id) {
        return ((Purchase) context).remoteConfig.getDouble(id) > 0;
    }

    public float getPrice(String id) {
        return (float)((Purchase) context).remoteConfig.getDouble(id);
    }

    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Checks for null, so an adapter built before its data arrives shows an empty list.
     */
    @Override
    public int getItemCount() {
        // Return the size of your dataset (invoked by the layout manager)
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // isDiscount is tested first, so a row with both isDiscount true and a header key is an
        // offer. The value is parsed from its string form, so only "true" in any letter case
        // counts.
        if (items.get(position).get("isDiscount") != null && Boolean.parseBoolean(items.get(position).get("isDiscount").toString())) {
            return 1;
        }
        else {
            if (items.get(position).get("header") != null) {
                return 2;
            }
            else {
                return 0;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Repeats the tests of getItemViewType, so each cast matches the holder that
        // onCreateViewHolder made for this row's type.
        if (items.get(position).get("isDiscount") != null && Boolean.parseBoolean(items.get(position).get("isDiscount").toString())) {
            PurchaseListAdapter.OfferViewHolder vh = (PurchaseListAdapter.OfferViewHolder) holder;

            vh.title.setText(utils.localize(items.get(position).get("discountTitleEs").toString(), items.get(position).get("discountTitleEn").toString(), items.get(position).get("discountTitlePt").toString(), context));
            vh.description.setText(utils.localize(items.get(position).get("discountDescriptionEs").toString(), items.get(position).get("discountDescriptionEn").toString(), items.get(position).get("discountDescriptionPt").toString(), context));
            vh.price.setText(getPriceText(items.get(position)));

            vh.buyButton.setText(utils.localize("COMPRAR", "PURCHASE", "COMPRAR", context));
            vh.buyButton.setTextColor(Color.argb(255, 255, 255, 255));
            utils.styleSolidButton(vh.buyButton, 76, 218, 100);

            utils.applyFont(vh.title, "demi", context);
            utils.applyFont(vh.description, "regular", context);
            utils.applyFont(vh.price, "bold", context);
            utils.applyFont(vh.buyButton, "bold", context);
        }
        else {
            if (items.get(position).get("header") != null) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                // Only the values "sections" and "functions" set a header title.
                if (items.get(position).get("header").toString().equals("sections")) {
                    vh.title.setText(utils.localize("Secciones", "Sections", "Seções", context));
                }
                else if (items.get(position).get("header").toString().equals("functions")) {
                    vh.title.setText(utils.localize("Funciones", "Features", "Funções", context));
                }

                utils.applyFont(vh.title, "bold", context);
            }
            else {
                PurchaseListAdapter.ItemViewHolder vh = (PurchaseListAdapter.ItemViewHolder) holder;

                vh.icon.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
                // Set the icon tint
                if (vh.icon.getDrawable() != null) {
                    // The tint goes on the drawable rather than the view, and only when the icon
                    // name resolved to a drawable.
                    vh.icon.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                }

                vh.title.setText(utils.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context));

                // A missing isSection counts as a section. Feature rows hide the view-section
                // button with INVISIBLE, so it still takes up its space in the layout.
                if (items.get(position).get("isSection") == null || Boolean.parseBoolean(items.get(position).get("isSection").toString())) {
                    vh.typeLabel.setText(utils.localize("Sección", "Section", "Seção", context));
                    vh.viewSectionButton.setText(utils.localize("Ver la sección", "View section", "Ver a seção", context));
                    vh.viewSectionButton.setVisibility(View.VISIBLE);
                }
                else {
                    vh.typeLabel.setText(utils.localize("Función", "Feature", "Função", context));
                    vh.viewSectionButton.setVisibility(View.INVISIBLE);
                }

                // If the item has been added or removed, update the layout
                if (((Purchase) context).selectedItems.contains(items.get(position))) {
                    vh.addButton.setText(utils.localize("AÑADIDO", "ADDED", "ADICIONADA", context));
                    vh.addButton.setTextColor(Color.argb(255, 255, 255, 255));
                    utils.styleSolidButton(vh.addButton, 76, 218, 100);

                    vh.removeButton.setText(utils.localize("ELIMINAR", "REMOVE", "EXCLUIR", context));

                    vh.priceLabel.setVisibility(View.INVISIBLE);
                    vh.price.setVisibility(View.INVISIBLE);

                    vh.removeButton.setVisibility(View.VISIBLE);
                }
                else {
                    vh.addButton.setText(utils.localize("AÑADIR", "ADD", "ADICIONAR", context));
                    vh.addButton.setTextColor(Color.argb(255, 76, 218, 100));
                    utils.styleButtonWithColor(vh.addButton, 76, 218, 100);

                    // Show the price, or free when the item costs nothing
                    if (((Purchase) context).getSectionPrice(position) > 0) {
                        vh.price.setText(getPriceText(items.get(position)));
                    } else {
                        vh.price.setText(utils.localize("GRATIS", "FREE", "GRÁTIS", context));
                    }
                    vh.priceLabel.setText(utils.localize("Precio:", "Price:", "Preço:", context));

                    vh.priceLabel.setVisibility(View.VISIBLE);
                    vh.price.setVisibility(View.VISIBLE);

                    vh.removeButton.setVisibility(View.GONE);
                }

                vh.description.setText(utils.localize(items.get(position).get("descriptionEs").toString(), items.get(position).get("descriptionEn").toString(), items.get(position).get("descriptionPt").toString(), context));
                // Each bind collapses the description and resets the toggle label, so a recycled
                // holder never starts in the previous row's expanded state.
                vh.description.setMaxLines(1);
                vh.moreButton.setText(utils.localize("Más", "More", "Mais", context));

                // Apply custom font
                utils.applyFont(vh.title, "demi", context);
                utils.applyFont(vh.typeLabel, "regular", context);
                utils.applyFont(vh.price, "bold", context);
                utils.applyFont(vh.priceLabel, "regular", context);
                utils.applyFont(vh.removeButton, "bold", context);
                utils.applyFont(vh.viewSectionButton, "bold", context);
                utils.applyFont(vh.addButton, "bold", context);
                utils.applyFont(vh.description, "regular", context);
                utils.applyFont(vh.moreButton, "demi", context);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            // View types 1 and 2 match the offer and header values returned by getItemViewType,
            // and 0 falls to the default product layout.
            case 1: {
                // Create a new view
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_offer, parent, false);

                return new PurchaseListAdapter.OfferViewHolder(v);
            }
            case 2: {
                // Create a new view
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_header, parent, false);

                return new PurchaseListAdapter.HeaderViewHolder(v);
            }
            default: {
                // Create a new view
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item, parent, false);

                return new PurchaseListAdapter.ItemViewHolder(v);
            }
        }
    }

    // Provide a reference to the type of views you're using
    public class OfferViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, price;
        Button buyButton;

        public OfferViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            price = v.findViewById(R.id.price);

            buyButton = v.findViewById(R.id.purchaseAllButton);
            // Hands the offer's adapter position to the host, which builds the purchase list from
            // it.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Purchase) context).buildPurchaseList(getAdapterPosition());
                }
            });
        }
    }

    // Provide a reference to the type of views you're using
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        Button removeButton, viewSectionButton, addButton, moreButton;
        TextView title, description, typeLabel, price, priceLabel;
        ImageButton icon;
        /**
         * Layout whose size change the more and hide toggle animates.
         */
        RelativeLayout container;

        public ItemViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            price = v.findViewById(R.id.price);
            container = v.findViewById(R.id.view);
            icon = v.findViewById(R.id.icon);
            typeLabel = v.findViewById(R.id.type);
            priceLabel = v.findViewById(R.id.priceTitle);

            removeButton = v.findViewById(R.id.removeButton);

            viewSectionButton = v.findViewById(R.id.viewSectionButton);
            // Opens the section as a demo. It stores userId 0 and a localized demo event number in
            // prefs and logs a viewDemo event. It saves the row's title under the storyboardId
            // plus NavigationTitle key, then opens the screen named by storyboard and
            // storyboardId.
            viewSectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Purchase) context).prefs.edit().putInt("userId", 0).apply();
                    ((Purchase) context).prefs.edit().putString("eventNumber", utils.localize("DemoEs", "DemoEn", "DemoPt", context)).apply();

                    ((Purchase) context).analytics.logEvent("viewDemo");

                    utils.saveString(items.get(getAdapterPosition()).get("storyboardId").toString() + "NavigationTitle", title.getText().toString(), context);

                    utils.openActivity(items.get(getAdapterPosition()).get("storyboard").toString(), items.get(getAdapterPosition()).get("storyboardId").toString(), context);
                }
            });

            addButton = v.findViewById(R.id.addButton);

            moreButton = v.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A max of one line marks the collapsed state. Expanding allows up to 200
                    // lines, and the delayed transition on container animates the height change in
                    // both directions.
                    if (description.getMaxLines() == 1) {
                        description.setMaxLines(200);
                        description.setSingleLine(false);
                        moreButton.setText(utils.localize("Cerrar", "Hide", "Ocultar", context));
                    } else {
                        description.setMaxLines(1);
                        moreButton.setText(utils.localize("Más", "More", "Mais", context));
                    }
                    TransitionManager.beginDelayedTransition(container);
                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contains check stops a repeated tap from adding the item, and its price,
                    // a second time.
                    if (!((Purchase) context).selectedItems.contains(items.get(getAdapterPosition()))) {
                        ((Purchase) context).selectedItems.add(items.get(getAdapterPosition()));

                        // Update the total price
                        float sectionPrice = ((Purchase) context).getSectionPrice(getAdapterPosition());
                        // Starting from an empty total, the first nonzero price is stored one cent
                        // lower, so 5 becomes 4.99. Later prices are added in full, so adding 3 to
                        // that gives 7.99.
                        if (((Purchase) context).totalPrice == 0 && sectionPrice != 0) {
                            ((Purchase) context).totalPrice = sectionPrice - .01f;
                        } else {
                            ((Purchase) context).totalPrice += sectionPrice;
                        }
                        // Update the display of the total price
                        ((Purchase) context).updatePriceDisplay();

                        // Update the item's layout
                        PurchaseListAdapter.this.notifyItemChanged(getAdapterPosition());
                    }
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only acts on items that are selected. Afterwards notifyItemChanged rebinds
                    // the row into its unselected layout.
                    if (((Purchase) context).selectedItems.contains(items.get(getAdapterPosition()))) {
                        ((Purchase) context).selectedItems.remove(items.get(getAdapterPosition()));

                        // Update the total price
                        float sectionPrice = ((Purchase) context).getSectionPrice(getAdapterPosition());
                        // Subtraction is clamped at zero. Removing a price of 5 from a total of
                        // 4.99 gives 0 rather than -0.01, while removing 3 from 7.99 leaves 4.99.
                        if (sectionPrice >= ((Purchase) context).totalPrice) {
                            ((Purchase) context).totalPrice = 0;
                        } else {
                            ((Purchase) context).totalPrice -= sectionPrice;
                        }
                        // Update the display of the total price
                        ((Purchase) context).updatePriceDisplay();

                        // Update the item's layout
                        PurchaseListAdapter.this.notifyItemChanged(getAdapterPosition());
                    }
                }
            });
        }
    }

    // Provide a reference to the type of views you're using
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View v) {
            super(v);

            // Header rows only hold a title, which onBindViewHolder sets from the row's header
            // value.
            title = v.findViewById(R.id.headerTitle);
        }
    }
}
