/*
 * Backs the Administration list with a RecyclerView adapter over item maps, showing section
 * headers and feature rows, and sends taps to the right screen or purchase flow. Each row's look
 * comes from two inputs: the map's "included" flag, and whether its "purchaseId" is in the
 * purchased id list. updateData swaps both inputs together. A tap on a row calls openItem, which
 * acts only for included or purchased items and then dispatches on "storyboard" or "storyboardId".
 * The purchase button and several branches cast the context to Administration, so the adapter must
 * be created with that activity.
 */
package com.mivedor.quinceanera.Administration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.Other.FullScreenCrop;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.Rewards.Rewards;
import com.mivedor.quinceanera.UiHelper;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//This adapter creates every administration item
//Handles a purchase request
//Opens the selected item
public class AdministrationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be the Administration activity: requestUnlock, openItem and the purchase button cast it
     * to reach its preferences, rating counter and purchase methods.
     */
    Context context;
    /**
     * One map per row. A non-null "header" key makes it a header row; otherwise the row reads keys
     * such as "icon", "titleEs"/"titleEn"/"titlePt", "included", "price" and "purchaseId", all as
     * strings.
     */
    private List<Map<String, Object>> items = null;
    /**
     * While this list is empty, locked rows show only the loading spinner with no purchase button,
     * cannot be opened, and ignore purchase taps.
     */
    private List<String> purchasedIds = null;
    UiHelper utils = new UiHelper();

    /**
     * Stores the given references without copying, so later changes to these lists show only after
     * a notify call such as updateData.
     */
    public AdministrationAdapter(
            Context context,
            List<Map<String, Object>> dataItems,
            List<String> purchases) {
        this.context = context;
        this.items = dataItems;
        this.purchasedIds = purchases;
        LayoutInflater.from(context);
    }

    //Request the unlock of a free item, first offering to rate the app when the counter is at zero
    public void requestUnlock(final String purchaseId, final float price){
        // When the host's appRated counter is 0, a non-cancelable dialog appears first. Get
        // continues to purchaseFeature, while Rate only opens the rating flow and does not unlock,
        // so the item stays locked until it is requested again. Any other counter value unlocks
        // straight away.
        if (((Administration) context).appRated == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Conseguir", "Get", "Conseguir", context));
            builder.setMessage(utils.localize("Esta función es gratis, aún así estaremos agradecidos por tu valoración, si te gusta la app", "This feature is free, but we'll be grateful if you rate the app if you like it", "Esta função é grátis, mas agradecemos sua classificação do aplicativo se você gostar dele", context));
            builder.setCancelable(false);
            builder.setPositiveButton(utils.localize("Conseguir", "Get", "Conseguir", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Normal unlock request
                    ((Administration) context).purchaseFeature(purchaseId, price);
                }
            });
            builder.setNegativeButton(utils.localize("Valorar", "Rate", "Classificar", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    utils.rateApp(context);
                }
            });
            Dialog alert = builder.create();
            alert.show();
        }
        else {
            ((Administration) context).purchaseFeature(purchaseId, price);
        }
    }

    //Open the selected item and carry over required information for each, if it's included or already purchased
    public void openItem(int position){
        // An item opens only if it is included, or if the purchased list is non-empty and contains
        // its purchaseId; otherwise the tap does nothing. Example: included "false", purchaseId
        // "x" and purchased ["x"] opens, while purchased [] does not. The branches below are
        // tested in order, so the first match wins.
        if ((purchasedIds.size() > 0 && items.get(position).get("purchaseId") != null && purchasedIds.contains(items.get(position).get("purchaseId").toString())) || Boolean.parseBoolean(items.get(position).get("included").toString())){
            if (items.get(position).get("storyboard") != null && items.get(position).get("storyboard").toString().equals("FullScreenCrop")){
                Intent crop = new Intent(context, FullScreenCrop.class);
                // The crop key also serves as the settings key, and the string stored under it is
                // passed on as the photo.
                crop.putExtra("cropImage", items.get(position).get("crop").toString());
                crop.putExtra("photo", utils.getStringSetting(items.get(position).get("crop").toString(), context));
                context.startActivity(crop);
            }
            else if (items.get(position).get("storyboard") != null && items.get(position).get("storyboard").toString().equals("Rewards")){
                Intent rewards = new Intent(context, Rewards.class);
                // Prices and the limit are kept as strings in the map and parsed to ints here; a
                // non-numeric value throws NumberFormatException.
                rewards.putExtra("checkInPrice", Integer.parseInt(items.get(position).get("checkInPrice").toString()));
                rewards.putExtra("adPrice", Integer.parseInt(items.get(position).get("adPrice").toString()));
                rewards.putExtra("dailyLimit", Integer.parseInt(items.get(position).get("dailyLimit").toString()));
                context.startActivity(rewards);
            }
            else if (items.get(position).get("storyboardId") != null && items.get(position).get("storyboardId").toString().equals("Faq")){
                ((Administration) context).prefs.edit().putString("faq", "faq").apply();
                // Saves the localized title under storyboardId + "NavigationTitle" (for example
                // "FaqNavigationTitle") before the activity is launched.
                utils.saveString(items.get(position).get("storyboardId").toString() + "NavigationTitle",
                        utils.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context),
                        context);
                utils.openActivity(items.get(position).get("storyboard").toString(), items.get(position).get("storyboardId").toString(), context);
            }
            else if (items.get(position).get("storyboard").toString().equals("Rate")){
                // The Rate item only asks for a review; Cancel closes the dialog and does nothing
                // else.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                builder.setTitle(utils.localize("Valorar", "Rate", "Classificar", context));
                builder.setMessage(utils.localize("Si te gusta la aplicación, estaremos agradecidos por tu reseña", "If you like the app, we'll appreciate your rating", "Se você gostar do aplicativo, agradecemos sua classificação", context));
                builder.setCancelable(false);
                builder.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setPositiveButton(utils.localize("Valorar", "Rate", "Classificar", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        utils.rateApp(context);
                    }
                });
                Dialog alert = builder.create();
                alert.show();
            }
            else if (items.get(position).get("storyboard").toString().contains("Inspiration")){
                // getPackageInfo throws when a package is not installed, and each catch falls
                // through to the next option. A failing startActivity is caught the same way, so
                // the chain ends at the in-app web view.
                PackageManager pm = context.getPackageManager();
                try {
                    //Try to open it in the Pinterest app, else fall back to the Instagram app, else fall back to the in-app web view
                    pm.getPackageInfo("com.pinterest", 0);
                    Intent pinterest = new Intent(Intent.ACTION_VIEW);
                    pinterest.setPackage("com.pinterest");
                    pinterest.setData(Uri.parse("pinterest://board/sampleaccount/sample-board"));
                    // The item's own path replaces the default board only when its "pinterest"
                    // value is non-empty.
                    if (items.get(position).get("pinterest") != null && items.get(position).get("pinterest").toString().length() > 0){
                        pinterest.setData(Uri.parse("pinterest://" + items.get(position).get("pinterest").toString()));
                    }
                    context.startActivity(pinterest);
                } catch (Exception pinterestError) {
                    try {
                        pm.getPackageInfo("com.instagram.android", 0);
                        Intent instagram = new Intent(Intent.ACTION_VIEW);
                        instagram.setPackage("com.instagram.android");
                        instagram.setData(Uri.parse("http://instagram.com/_u/sampleaccount"));
                        if (items.get(position).get("instagram") != null && items.get(position).get("instagram").toString().length() > 0){
                            instagram.setData(Uri.parse("http://instagram.com/_u/" + items.get(position).get("instagram").toString()));
                        }
                        context.startActivity(instagram);
                    } catch (Exception instagramError) {
                        // As a last resort, opens the in-app WebController with a "url" extra,
                        // using the item's "instagram" handle when it is non-empty.
                        Intent web = new Intent(context, WebController.class);
                        web.putExtra("url", "https://www.instagram.com/sampleaccount/");
                        if (items.get(position).get("instagram") != null && items.get(position).get("instagram").toString().length() > 0){
                            web.putExtra("url", "http://instagram.com/_u/" + items.get(position).get("instagram").toString());
                        }
                        context.startActivity(web);
                    }
                }
            }
            else if (items.get(position).get("storyboard").toString().contains("Planner")){
                // Opens the item's "googleplay" string as a URI with ACTION_VIEW, leaving the
                // choice of handler to the system.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("googleplay").toString())));
            }
            //Lets the user change the app language from the Administration page
            else if (items.get(position).get("storyboard").toString().equals("Language")) {
                // The order of this list fixes the ids passed to onClick: 0 English, 1 Spanish, 2
                // Portuguese.
                final ArrayList<String> languages = new ArrayList<>();
                languages.add("English");
                languages.add("Español");
                languages.add("Português");

                AlertDialogBuilder alert = new AlertDialogBuilder(context, languages);
                alert.setTitle(utils.localize("Cambiar idioma\n\nPuedes cambiar el idioma de la app. La información sobre el evento no se traducirá.", "Change language\n\nYou can change the language of the application. Information about your event will not be translated.", "Alterar idioma\n\nVocê pode alterar o idioma do aplicativo. Informações sobre o seu evento não serão traduzidas para o idioma alterado.", context)).setCancelText(utils.localize("Cancelar", "Cancel", "Cancelar", context)).setTitleColor(Color.argb(255, 170,170,170)).setCancelColor(Color.argb(255, 21,125,249)).setItemColor(Color.argb(255, 21,125,249)).show(new OnDialogClickListener() {
                    @Override
                    public void onClick(String Text, int id) {
                        // Ids 0, 1 and 2 map to the codes en, es and pt; any other id leaves the
                        // language unchanged.
                        if (id == 0) {
                            ((Administration) context).setLanguage("en");
                        } else if (id == 1) {
                            ((Administration) context).setLanguage("es");
                        } else if (id == 2) {
                            ((Administration) context).setLanguage("pt");
                        }
                    }
                });
            }
            else {
                //Any other item opens its storyboard
                utils.saveString(items.get(position).get("storyboardId").toString() + "NavigationTitle",
                        utils.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context),
                        context);
                utils.openActivity(items.get(position).get("storyboard").toString(), items.get(position).get("storyboardId").toString(), context);
            }
        }
    }

    //Normal implementations of a recyclerView
    public void updateData(List<Map<String, Object>> dataItems, List<String> purchases) {
        // Replaces both lists at once and redraws every row, since a change in purchase ids can
        // change the look of any row.
        items = dataItems;
        purchasedIds = purchases;
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and 0 a feature row. onCreateViewHolder inflates by this value and
        // onBindViewHolder casts using the same "header" test, so the two must stay in step.
        if (items.get(position).get("header") != null){
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (items.get(position).get("header") != null){
            final HeaderHolder header = (HeaderHolder) holder;

            // Known header keys get localized titles; any other non-null key shows the Other
            // title.
            if (items.get(position).get("header").toString().equals("design")) {
                header.headerTitle.setText(utils.localize("Diseño", "Design", "Design", context));
            }
            else if (items.get(position).get("header").toString().equals("sections")) {
                header.headerTitle.setText(utils.localize("Secciones", "Sections", "Seções", context));
            }
            else if (items.get(position).get("header").toString().equals("functions")) {
                header.headerTitle.setText(utils.localize("Funciones", "Features", "Funções", context));
            }
            else if (items.get(position).get("header").toString().equals("guests")) {
                header.headerTitle.setText(utils.localize("Invitados", "Guests", "Convidados", context));
            }
            else if (items.get(position).get("header").toString().equals("planner")) {
                header.headerTitle.setText(utils.localize("Planificador", "Planner", "Planejador", context));
            }
            else {
                header.headerTitle.setText(utils.localize("Otro", "Other", "Outro", context));
            }
            utils.applyFont(header.headerTitle, "bold", context);
        }
        else {
            final ItemHolder item = (ItemHolder) holder;

            item.iconButton.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
            item.titleText.setText(utils.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context));
            utils.applyFont(item.titleText, "demi", context);
            utils.applyFont(item.purchaseButton, "bold", context);

            // Reset first because holders are recycled: a row that last showed a button or spinner
            // must not carry it into this position.
            item.purchaseButton.setEnabled(true);
            item.purchaseButton.setVisibility(View.GONE);
            item.purchaseProgress.setVisibility(View.GONE);

            // Tints the loading spinner grey with MULTIPLY, so its own shading is kept.
            item.loadingProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170,170,170), PorterDuff.Mode.MULTIPLY);

            if (item.iconButton.getDrawable() != null){
                item.iconButton.getDrawable().setColorFilter(Color.argb(255, 0,0,0), PorterDuff.Mode.SRC_ATOP); // Color filter.
            }

            //Show the difference between free and purchasable items here
            if (Boolean.parseBoolean(items.get(position).get("included").toString())){
                // Included rows never show a button or spinner and get the black title and icon of
                // an unlocked item.
                item.purchaseButton.setVisibility(View.GONE);
                item.loadingProgress.setVisibility(View.GONE);
                item.titleText.setTextColor(Color.argb(255, 0,0,0));
            }
            else {
                // Locked rows start grey with a spinner; the spinner clears only once a non-empty
                // purchased list is known.
                item.loadingProgress.setVisibility(View.VISIBLE);
                item.titleText.setTextColor(Color.argb(255, 170,170,170));
                item.iconButton.getDrawable().setColorFilter(Color.argb(255, 170,170,170), PorterDuff.Mode.SRC_ATOP); // Color filter.

                if (purchasedIds != null && purchasedIds.size() > 0){
                    item.loadingProgress.setVisibility(View.GONE);
                    // Purchased rows get the same black look as included ones.
                    if (purchasedIds.contains(items.get(position).get("purchaseId").toString())) {
                        item.purchaseButton.setVisibility(View.GONE);
                        item.titleText.setTextColor(Color.argb(255, 0,0,0));
                        if (item.iconButton.getDrawable() != null) {
                            item.iconButton.getDrawable().setColorFilter(Color.argb(255, 0,0,0), PorterDuff.Mode.SRC_ATOP); // Color filter.
                        }
                    } else {
                        // A price of 0 labels the button GET and any other price PURCHASE; both
                        // get the same green style.
                        if (Integer.parseInt(items.get(position).get("price").toString()) == 0) {
                            item.purchaseButton.setText(utils.localize("CONSEGUIR", "GET", "CONSEGUIR", context));
                        } else {
                            item.purchaseButton.setText(utils.localize("COMPRAR", "PURCHASE", "COMPRAR", context));
                        }
                        utils.styleButtonWithColor(item.purchaseButton, 76, 218, 100);
                        item.purchaseButton.setTextColor(Color.argb(255, 76, 218, 100));
                        item.purchaseButton.setVisibility(View.VISIBLE);
                        item.titleText.setTextColor(Color.argb(255, 170, 170, 170));
                        if (item.iconButton.getDrawable() != null) {
                            item.iconButton.getDrawable().setColorFilter(Color.argb(255, 170, 170, 170), PorterDuff.Mode.SRC_ATOP); // Color filter.
                        }
                    }

                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the feature row layout.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.administration_item, parent, false);
            final ItemHolder holder = new ItemHolder(view);
            return holder;
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_header, parent, false);
            final HeaderHolder holder = new HeaderHolder(view);
            return holder;
        }
    }

    /**
     * Holds one feature row; the icon and the row background both open the item, and the button
     * starts an unlock or a purchase.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageButton iconButton;
        Button purchaseButton;
        TextView titleText;
        ProgressBar purchaseProgress, loadingProgress;
        RelativeLayout root;

        public ItemHolder(View v) {
            super(v);
            root = v.findViewById(R.id.view);
            iconButton = v.findViewById(R.id.icon);
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // NO_POSITION means the holder is detached or its data is changing, so the tap
                    // is ignored instead of reading a wrong index.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    openItem(getAdapterPosition());
                }
            });
            titleText = v.findViewById(R.id.title);
            purchaseButton = v.findViewById(R.id.purchaseButton);
            purchaseProgress = v.findViewById(R.id.purchasePB);
            loadingProgress = v.findViewById(R.id.loadingPB);

            root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    openItem(getAdapterPosition());
                }
            });
            // Acts only when the purchased list is non-empty and does not contain this item's
            // purchaseId; otherwise the tap does nothing.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    //Is the item not purchased yet?
                    if (purchasedIds.size() > 0 && !purchasedIds.contains(items.get(getAdapterPosition()).get("purchaseId").toString()) ) {
                        // Puts the button into its loading state before calling the host. A price
                        // of 0 goes through requestUnlock with 0.0; any other price resets the
                        // host's billingRetries to 0 and calls startPurchase. Each rebind
                        // re-enables the button and hides the purchase spinner.
                        utils.startLoading(purchaseButton, purchaseProgress, 76,218,100);

                        //Is the item free?
                        if (Integer.parseInt(items.get(getAdapterPosition()).get("price").toString()) == 0){
                            requestUnlock(items.get(getAdapterPosition()).get("purchaseId").toString(), Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
                        }
                        else {
                            ((Administration) context).billingRetries = 0;
                            ((Administration) context).startPurchase(items.get(getAdapterPosition()).get("purchaseId").toString(), Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
                        }
                    }

                }
            });
        }
    }
    /**
     * Holds only the section title that onBindViewHolder fills in.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;

        public HeaderHolder(View v) {
            super(v);
            headerTitle = v.findViewById(R.id.headerTitle);
        }
    }
}
