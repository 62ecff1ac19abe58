/*
 * Shows the app's purchasable sections as RecyclerView cards, where each row is a Map holding a
 * price, a purchaseId, an icon name and Spanish, English and Portuguese titles and descriptions.
 * The context must be a PurchaseSection: binding reads its remoteConfig, profilePrefs,
 * discountedIds, purchasedIds and prices, and the buttons hand clicks back to its openSection,
 * onPurchaseClicked and addSection. formatPrice decides the price text shown on each unpurchased
 * paid row.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionManager;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemCount calls size() on this list, so a non-null list must be supplied before the
     * RecyclerView asks for its count.
     */
    private List<Map<String, Object>> items = null;
    UiHelper uiHelper = new UiHelper();
    Context context;


    public PurchaseAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }


    /**
     * The price text is chosen in three steps, each overriding the last: the item's own price,
     * then a positive remote-config value for its purchaseId, then a stored per-section discount.
     * For example, a price of "2.99" with a remote value of 2.5 becomes "3", because values of 1
     * or more use "%.0f", which rounds half up. A remote value of 0.99 stays "0.99".
     */
    public String formatPrice(Map<String, Object> item){
        String priceToShow = item.get("price").toString();
        // Remote-config values are keyed directly by purchaseId; any value above zero counts as a
        // discounted price.
        if (isDiscounted(item.get("purchaseId").toString())) {
            if (getDiscount(item.get("purchaseId").toString()) >= 1){
                priceToShow = String.format(Locale.ENGLISH, "%.0f", getDiscount(item.get("purchaseId").toString()));
            }
            else {
                priceToShow = String.format(Locale.ENGLISH, "%.2f", getDiscount(item.get("purchaseId").toString()));
            }
        }
        // A stored per-section discount overrides the remote price
        if (((PurchaseSection)context).discountedIds.contains(item.get("purchaseId").toString())) {
            // 100.0f is the default, meaning no discount is stored; the key joins purchaseId and
            // eventNumber, so discounts are kept per event.
            if (((PurchaseSection)context).profilePrefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection)context).eventNumber, 100.0f) != 100) {
                if (((PurchaseSection) context).profilePrefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100.0f) >= 1) {
                    priceToShow = String.format(Locale.ENGLISH, "%.0f", ((PurchaseSection) context).profilePrefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100.0f));
                } else {
                    priceToShow = String.format(Locale.ENGLISH, "%.2f", ((PurchaseSection) context).profilePrefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100.0f));
                }
            }
        }
        // The formatted string is then used as a key into the prices map, so it must match that
        // map's keys exactly ("3" and "3.00" are different keys). When a match is found, the value
        // from the map is shown with the map's "currency" entry as a suffix.
        if (((PurchaseSection)context).priceLocale != null && ((PurchaseSection)context).priceLocale.length() > 0 && ((PurchaseSection)context).prices != null && ((PurchaseSection)context).prices.size() > 0 && ((PurchaseSection)context).prices.get(priceToShow) != null){
            return ((PurchaseSection)context).prices.get(priceToShow) + ((PurchaseSection)context).prices.get("currency").toString();
        }
        // Without a usable locale, prices map or matching entry, the raw number is shown with a
        // dollar sign.
        return priceToShow + "$";
    }


    public boolean isDiscounted(String purchaseId){
        return ((PurchaseSection)context).remoteConfig.getDouble(purchaseId) > 0;
    }


    public float getDiscount(String purchaseId){
        return (float)((PurchaseSection)context).remoteConfig.getDouble(purchaseId);
    }


    /**
     * Replaces the list reference and redraws every row, since no finer change information is
     * given.
     */
    public void setItems(List<Map<String, Object>> newItems){
        this.items = newItems;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PurchaseViewHolder.
        PurchaseViewHolder vHolder = (PurchaseViewHolder) holder;
        vHolder.icon.setImageResource(uiHelper.getDrawableId(items.get(position).get("icon").toString(), context));
        // The icon is tinted black only when the resource lookup produced a drawable.
        if (vHolder.icon.getDrawable() != null) {
            vHolder.icon.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        vHolder.title.setText(uiHelper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context));
        vHolder.type.setText(uiHelper.localize("Sección", "Section", "Seção", context));
        // Holders are recycled, so every state a previous row may have left behind is reset here
        // before this row's state is applied.
        vHolder.loadingProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.MULTIPLY);
        vHolder.loadingProgress.setVisibility(View.GONE);
        vHolder.purchaseProgress.setVisibility(View.GONE);
        vHolder.notifyButton.setVisibility(View.INVISIBLE);
        vHolder.notifyButton.setEnabled(false);
        vHolder.purchaseButton.setEnabled(true);
        vHolder.purchaseButton.setTextColor(Color.argb(255, 76, 218, 100));
        uiHelper.styleButtonWithColor(vHolder.purchaseButton, 76, 218, 100);
        // The price, price label and purchase button text are set only inside this block, so a row
        // gets its purchase state only after purchasedIds has entries.
        if (((PurchaseSection)context).purchasedIds.size() > 0) {
            vHolder.loadingProgress.setVisibility(View.GONE);
            // The solid button style marks a row that has a stored per-event discount. It applies
            // only when getPrice(position) is positive and discountedIds is not empty.
            if (((PurchaseSection)context).getPrice(position) > 0 && ((PurchaseSection)context).discountedIds.size() > 0) {
                if (((PurchaseSection) context).profilePrefs.getFloat("sectionDiscounts-" + items.get(position).get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100.0f) != 100) {
                    vHolder.purchaseButton.setTextColor(Color.argb(255, 255, 255, 255));
                    uiHelper.styleSolidButton(vHolder.purchaseButton, 76, 218, 100);
                }
            }
            // Rows already bought hide the purchase button and the price, but keep their layout
            // space through INVISIBLE.
            if (((PurchaseSection)context).purchasedIds.contains(items.get(position).get("purchaseId").toString())){
                vHolder.purchaseButton.setVisibility(View.GONE);
                vHolder.purchaseProgress.setVisibility(View.GONE);
                vHolder.price.setVisibility(View.INVISIBLE);
                vHolder.priceTitle.setVisibility(View.INVISIBLE);
            }
            else{
                vHolder.purchaseButton.setVisibility(View.VISIBLE);
                // A missing price or a price of zero or less takes the free "ADD" path. The click
                // listener runs the same test, so the label and the action always agree.
                if (items.get(position).get("price") != null && Float.parseFloat(items.get(position).get("price").toString()) > 0.0f) {
                    vHolder.purchaseButton.setText(uiHelper.localize("COMPRAR", "PURCHASE", "COMPRAR", context));
                    vHolder.price.setText(formatPrice(items.get(position)));
                    vHolder.priceTitle.setVisibility(View.VISIBLE);
                }
                else{
                    vHolder.purchaseButton.setText(uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", context));
                    vHolder.price.setText(uiHelper.localize("GRATIS", "FREE", "GRÁTIS", context));
                    vHolder.priceTitle.setVisibility(View.INVISIBLE);
                }
                vHolder.priceTitle.setText(uiHelper.localize("Precio:", "Price:", "Preço:", context));
                vHolder.price.setVisibility(View.VISIBLE);
            }
        }
        // The view-section button is enabled and shown on every row, bought or not.
        vHolder.notifyButton.setText(uiHelper.localize("Ver la sección", "View section", "Ver a seção", context));
        vHolder.notifyButton.setEnabled(true);
        vHolder.notifyButton.setVisibility(View.VISIBLE);
        vHolder.description.setText(uiHelper.localize(items.get(position).get("descriptionEs").toString(), items.get(position).get("descriptionEn").toString(), items.get(position).get("descriptionPt").toString(), context));
        // Each bind collapses the description and resets the toggle label, so an expanded state
        // from a recycled row does not carry over.
        vHolder.description.setMaxLines(1);
        vHolder.moreButton.setText(uiHelper.localize("Más", "More", "Mais", context));
        uiHelper.applyFont(vHolder.title, "demi", context);
        uiHelper.applyFont(vHolder.type, "regular", context);
        uiHelper.applyFont(vHolder.price, "bold", context);
        uiHelper.applyFont(vHolder.priceTitle, "regular", context);
        uiHelper.applyFont(vHolder.notifyButton, "bold", context);
        uiHelper.applyFont(vHolder.purchaseButton, "bold", context);
        uiHelper.applyFont(vHolder.description, "regular", context);
        uiHelper.applyFont(vHolder.moreButton, "demi", context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchasesection_item, parent, false);
        return new PurchaseViewHolder(view);
    }


    /**
     * Click listeners are installed once per holder. They read getAdapterPosition() at click time,
     * so they act on whatever row the holder currently shows.
     */
    public class PurchaseViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageButton icon;
        TextView title;
        TextView type;
        TextView priceTitle;
        TextView price;
        Button notifyButton;
        Button purchaseButton;
        ProgressBar purchaseProgress;
        ProgressBar loadingProgress;
        TextView description;
        Button moreButton;
        public PurchaseViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            type = view.findViewById(R.id.type);
            priceTitle = view.findViewById(R.id.priceTitle);
            price = view.findViewById(R.id.price);
            notifyButton = view.findViewById(R.id.notifyButton);
            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PurchaseSection)context).openSection(getAdapterPosition());
                }
            });
            purchaseButton = view.findViewById(R.id.purchaseButton);
            purchaseProgress = view.findViewById(R.id.purchasePB);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner starts at once. Paid items reset connectionRetries before the
                    // purchase flow starts, while free items are added directly and logged as a
                    // free add.
                    uiHelper.startLoading(purchaseButton, purchaseProgress, 76, 218, 100);
                    if (items.get(getAdapterPosition()).get("price") != null && Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()) > 0.0f) {
                        ((PurchaseSection)context).connectionRetries = 0;
                        ((PurchaseSection)context).onPurchaseClicked(items.get(getAdapterPosition()));
                    }
                    else{
                        ((PurchaseSection)context).addSection(items.get(getAdapterPosition()));
                        ((PurchaseSection)context).analytics.logEvent("purchaseSectionAddForFree");
                    }
                }
            });
            loadingProgress = view.findViewById(R.id.loadingPB);
            description = view.findViewById(R.id.description);
            moreButton = view.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A max line count of 1 means the description is collapsed. Expanding sets 200
                    // lines and turns off single-line mode, and collapsing reverses it.
                    if (description.getMaxLines() == 1){
                        description.setMaxLines(200);
                        description.setSingleLine(false);
                        moreButton.setText(uiHelper.localize("Cerrar", "Hide", "Ocultar", context));
                    }
                    else{
                        description.setMaxLines(1);
                        moreButton.setText(uiHelper.localize("Más", "More", "Mais", context));
                    }
                    // The layout change from this toggle is animated within the card's root
                    // layout.
                    TransitionManager.beginDelayedTransition(rootLayout);
                }
            });
        }
    }
}
