/*
 * Lists purchasable packages, each a bundle of sections identified by purchaseId. Binding a row
 * localizes its title and shows a popular-choice badge. It also builds a table row for each listed
 * section found in the sections list, and shows a rounded savings percentage by comparing the
 * package price with the sum of those section prices. The purchase button passes the package map
 * to the host's startPurchase. The context must be a PurchasePackages, which supplies the prices,
 * market, remote config values and package price used here.
 */
package com.mivedor.quinceanera.Purchase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each section map needs "purchaseId", "price", "icon" and localized "titleEs", "titleEn" and
     * "titlePt" entries.
     */
    private List<Map<String, Object>> sections = null;
    /**
     * Each package map needs localized titles, "price", a "sections" list of section purchaseIds,
     * a "buttonColor" map with "red", "green" and "blue", and an "image" drawable name;
     * "bestChoice" is optional.
     */
    private List<Map<String, Object>> packages = null;

    Context context;
    UiHelper utils = new UiHelper();

    public PackageAdapter(Context context, List<Map<String, Object>> packages, List<Map<String, Object>> sections) {
        this.context = context;
        this.sections = sections;
        this.packages = packages;

        LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchasepackages_item,parent,false);
        return new PackageViewHolder(view);
    }

    public class PackageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView background;
        TextView title;
        TextView type;

        ImageView bestChoiceImage;
        TextView bestChoiceText;
        TableLayout sectionsTable;
        TextView economyTitle;
        TextView priceTitle;
        Button purchaseButton;
        ProgressBar purchaseProgressBar;

        public PackageViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.view);
            background = itemView.findViewById(R.id.background);
            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);

            bestChoiceImage = itemView.findViewById(R.id.bestChoiceImageView);
            bestChoiceText = itemView.findViewById(R.id.bestChoiceTextView);

            sectionsTable = itemView.findViewById(R.id.sectionsTable);
            economyTitle = itemView.findViewById(R.id.economyTitle);
            priceTitle = itemView.findViewById(R.id.priceTitle);
            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchaseProgressBar = itemView.findViewById(R.id.purchasePB);

            // Reads the package at click time; the cast requires the list to hold HashMap
            // instances.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PurchasePackages) context).startPurchase(
                           (HashMap<String, Object>) packages.get(getAdapterPosition()),
                            purchaseButton, purchaseProgressBar);
                }
            });
        }

    }

    /**
     * Starts from the raw price, or from the remote config value for the package's purchaseId when
     * that value is positive: a whole number if at least 1, two decimals otherwise. Example: 2.0
     * gives "2" and 0.5 gives "0.50". When a market is set, that string is looked up in the host's
     * prices; a match becomes the entry plus the currency, and anything else gets "$".
     */
    public String formatPrice(Map<String, Object> item) {
        String formattedPrice = item.get("price").toString();
        if (isPurchased(item.get("purchaseId").toString())) {
            if (getPurchasedAmount(item.get("purchaseId").toString()) >= 1) {
                formattedPrice = String.format(Locale.ENGLISH, "%.0f", getPurchasedAmount(item.get("purchaseId").toString()));
            }else {
                formattedPrice = String.format(Locale.ENGLISH, "%.2f", getPurchasedAmount(item.get("purchaseId").toString()));
            }
        }

        if (((PurchasePackages) context).market != null && ((PurchasePackages) context).market.length() > 0) {
            if (((PurchasePackages) context).prices != null && ((PurchasePackages) context).prices.size() > 0
                    && ((PurchasePackages) context).prices.get(formattedPrice) != null) {

                formattedPrice = ((PurchasePackages) context).prices.get(formattedPrice) + ((PurchasePackages) context).prices.get("currency").toString();

            } else {
                formattedPrice = formattedPrice + "$";
            }
        }else {
            formattedPrice = formattedPrice + "$";
        }

        return formattedPrice;
    }

    /**
     * Linear scan by purchaseId that returns the first match, or null when none matches; the bind
     * loop skips a null result.
     */
    public HashMap<String, Object> findSection(String purchaseId) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).get("purchaseId").toString().equals(purchaseId)) {
                return (HashMap<String, Object>)sections.get(i);
            }
        }

        return null;
    }

    /**
     * True when remote config holds a positive number under this id.
     */
    public boolean isPurchased(String item) {
        return ((PurchasePackages) context).remoteConfig.getDouble(item) > 0;
    }

    /**
     * Same remote config value as isPurchased, narrowed to float.
     */
    public float getPurchasedAmount(String item) {
        return (float) ((PurchasePackages) context).remoteConfig.getDouble(item);
    }

    /**
     * Replaces both lists and redraws all rows; neither may be null, since getItemCount and
     * findSection read them directly.
     */
    public void setData(List<Map<String, Object>> packages, List<Map<String, Object>> sections) {
        this.packages = packages;
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        PackageViewHolder vh = (PackageViewHolder)holder;
        vh.title.setText(utils.localize(packages.get(position).get("titleEs").toString(), packages.get(position).get("titleEn").toString(), packages.get(position).get("titlePt").toString(), context));
        vh.type.setText(utils.localize("Paquete", "Package", "Pacote", context));

        vh.bestChoiceText.setText(utils.localize("Elección popular", "Popular choice","Pacote mais pedido", context));

        // A missing or non-"true" bestChoice hides the badge, and INVISIBLE keeps its space.
        if (packages.get(position).get("bestChoice") != null && Boolean.parseBoolean(packages.get(position).get("bestChoice").toString())) {
            vh.bestChoiceText.setVisibility(View.VISIBLE);
            vh.bestChoiceImage.setVisibility(View.VISIBLE);
        }else {
            vh.bestChoiceText.setVisibility(View.INVISIBLE);
            vh.bestChoiceImage.setVisibility(View.INVISIBLE);
        }

        List<String> packSections = (List<String>)packages.get(position).get("sections");
        float price = Float.parseFloat(packages.get(position).get("price").toString());
        float totalPrice = 0f;

        // Section ids that are not found add neither a row nor their price to totalPrice.
        for (int i = 0; i < packSections.size(); i++) {

            HashMap<String, Object> section = findSection(packSections.get(i));
            if (section != null) {
                totalPrice += Float.parseFloat(section.get("price").toString());

                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT));

                ImageView imageView = new ImageView(context);
                TextView textView = new TextView(context);

                TableRow.LayoutParams imageLayout = new TableRow.LayoutParams(
                        Math.round(utils.dpToPx(20f, context)),
                        Math.round(utils.dpToPx(20f, context)));
                // These margins are raw pixels, unlike the 20dp size.
                imageLayout.setMargins(5, 0, 5, 0);
                imageView.setLayoutParams(imageLayout);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(utils.getDrawableId(section.get("icon").toString(), context));

                if (imageView.getDrawable() != null) {
                    // Tints the icon white over its own shape.
                    imageView.getDrawable().setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                }

                textView.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        Math.round(utils.dpToPx(20f, context))));

                textView.setText(utils.localize(section.get("titleEs").toString(), section.get("titleEn").toString(), section.get("titlePt").toString(), context));
                textView.setTextColor(Color.argb(255, 255, 255, 255));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                utils.applyFont(textView, "demi", context);

                tableRow.addView(imageView);
                tableRow.addView(textView);
                vh.sectionsTable.addView(tableRow);
            }
        }

        // White button background with text in the package's own color, each channel parsed as an
        // int.
        utils.styleSolidButton(vh.purchaseButton, 255, 255, 255);
        Map textColor = (Map)packages.get(position).get("buttonColor");
        vh.purchaseButton.setTextColor(Color.argb(255,
                Integer.parseInt(textColor.get("red").toString()),
                Integer.parseInt(textColor.get("green").toString()),
                Integer.parseInt(textColor.get("blue").toString())));

        if (Float.parseFloat(packages.get(position).get("price").toString()) > 0) {
            vh.purchaseButton.setText(utils.localize("COMPRAR", "PURCHASE", "COMPRAR", context));
        }else {
            vh.purchaseButton.setText(utils.localize("CREAR", "CREATE", "CRIAR", context));
        }

        // Hidden on every bind, so a recycled row shows savings only when this package qualifies.
        vh.economyTitle.setVisibility(View.GONE);

        // Shown only when the section prices add up to at least 10% more than a positive package
        // price. Example: price 8 against a total of 10 gives round((1 - 0.8) * 10) * 10 = 20%,
        // while price 9.5 against 10 falls short of 10.45 and shows nothing.
        if (totalPrice >= price * 1.1 && price > 0) {
            // Savings against the sum of the section prices, rounded to tens of percent
            int savings = Math.round((-price / totalPrice + 1) * 10) * 10;
            vh.economyTitle.setText(utils.localize("ahorras hasta ", "save up to ","economize até ", context) + savings + "%");
            vh.economyTitle.setVisibility(View.VISIBLE);
        }

        // The displayed price follows the host's package price, not the map's raw price.
        if (((PurchasePackages) context).getPackagePrice(position) > 0) {
            vh.priceTitle.setText(formatPrice(packages.get(position)));
        }else {
            vh.priceTitle.setText(utils.localize("GRATIS", "FREE", "GRÁTIS", context));
        }

        Resources resources = context.getResources();
        // The package's "image" must name a drawable resource; an unknown name yields id 0, which
        // getDrawable rejects with an exception.
        final int backgroundImage = resources.getIdentifier(packages.get(position).get("image").toString(), "drawable",  context.getPackageName());
        Drawable drawable = resources.getDrawable(backgroundImage);
        vh.background.setImageDrawable(drawable);
        utils.applyFont(vh.title, "bold", context);
        utils.applyFont(vh.type, "regular", context);
        utils.applyFont(vh.bestChoiceText, "demi", context);
        utils.applyFont(vh.economyTitle, "demi", context);
        utils.applyFont(vh.priceTitle, "bold", context);
        utils.applyFont(vh.purchaseButton, "bold", context);
    }
}
