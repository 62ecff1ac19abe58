/*
 * Shows purchasable background images in a RecyclerView list and lets the user preview, buy or
 * apply one. Each row starts collapsed at 122dp, and the view button or a tap on the row toggles
 * it to the host's column width. The purchase button either hands a paid, unowned item to the
 * host's purchase flow, or applies the image. Applying saves the row's bitmap as a JPEG, uploads
 * it to Firebase Storage and, through UploadCompleteListener, stores its download URL in
 * Firestore. The context must be a PurchaseBackground, which supplies the purchased ids, prices,
 * event number, storage and Firestore handles read here.
 */
package com.mivedor.quinceanera.Purchase;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map needs "image", "purchaseId" and "price" entries, and the price must parse as a
     * float.
     */
    private List<Map<String, Object>> items;

    /**
     * Cast to PurchaseBackground wherever host state is needed, so any other Context fails at the
     * first such access.
     */
    Context context;

    /**
     * Log tag that the upload listeners also use.
     */
    String tag = "PurchaseSectionAdapter";
    /**
     * Helper shared with the upload listeners for loading state, fonts and localized toasts.
     */
    UiHelper utils = new UiHelper();

    /**
     * The list may be null, in which case getItemCount reports no rows.
     */
    public BackgroundAdapter(Context context, List<Map<String, Object>> items) {
        this.items = null;
        this.context = context;
        this.items = items;

        LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchasebackground_item,parent,false);
        return new BackgroundViewHolder(view);
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView background;
        TextView priceTitle;
        TextView price;
        Button viewButton;
        Button purchaseButton;
        ProgressBar purchaseProgressBar;

        public BackgroundViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.view);
            background = itemView.findViewById(R.id.background);
            priceTitle = itemView.findViewById(R.id.priceTitle);
            price = itemView.findViewById(R.id.price);
            viewButton = itemView.findViewById(R.id.viewButton);
            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchaseProgressBar = itemView.findViewById(R.id.purchasePB);

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                    // The row counts as collapsed only when its height equals exactly the integer
                    // pixel value of 122dp, which onBindViewHolder sets; any other height
                    // collapses it. Example: where 122dp is 366px, a 366px row expands to
                    // columnWidth dp and logs the view event.
                    if (layoutParams.height == (int) utils.dpToPx(122f, context)) {
                        layoutParams.height = (int) utils.dpToPx(((PurchaseBackground)context).columnWidth, context);
                        viewButton.setText(utils.localize("Cerrar", "Hide", "Ocultar", context));
                        ((PurchaseBackground)context).analytics.logEvent("viewBackground");

                    } else {
                        layoutParams.height = (int) utils.dpToPx(122f, context);
                        viewButton.setText(utils.localize("Ver", "View", "Ver", context));
                    }
                    container.setLayoutParams(layoutParams);
                    // Animates the layout change just applied to the container.
                    TransitionManager.beginDelayedTransition(container);
                }
            });

            // Same toggle as the view button, so tapping the row itself also expands or collapses
            // it.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                    if (layoutParams.height == (int) utils.dpToPx(122f, context)) {
                        layoutParams.height = (int) utils.dpToPx(((PurchaseBackground)context).columnWidth, context);
                        viewButton.setText(utils.localize("Cerrar", "Hide", "Ocultar", context));
                        ((PurchaseBackground)context).analytics.logEvent("viewBackground");
                    } else {
                        layoutParams.height = (int) utils.dpToPx(122f, context);
                        viewButton.setText(utils.localize("Ver", "View", "Ver", context));
                    }
                    container.setLayoutParams(layoutParams);
                    TransitionManager.beginDelayedTransition(container);
                }
            });

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With an empty purchased-id list the click does nothing. getAdapterPosition
                    // is read at click time so the item matches the row's current position.
                    if (((PurchaseBackground) context).purchasedIds.size() > 0) {
                        if (((PurchaseBackground)context).purchasedIds.contains(items.get(getAdapterPosition()).get("purchaseId").toString())) {
                            // Owned items are applied at once; the cast needs the image view to
                            // hold a BitmapDrawable.
                            uploadBackground(
                                    purchaseButton, purchaseProgressBar,
                                    ((BitmapDrawable) background.getDrawable()).getBitmap());
                        } else if (Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()) > 0) {
                            ((PurchaseBackground) context).retries = 0;
                            // Priced, unowned items reset the host's retry counter and show the
                            // spinner before the host's purchase options open with the item's id
                            // and price.
                            utils.startLoading(purchaseButton, purchaseProgressBar, 255, 255, 255);
                            ((PurchaseBackground) context).showPurchaseOptions(
                                    items.get(getAdapterPosition()).get("purchaseId").toString(),
                                    Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
                        } else {

                            ((PurchaseBackground) context).analytics.logEvent("setFreeBackground");
                            // Items priced at zero or less are applied like owned ones, after
                            // logging the free pick.
                            uploadBackground(
                                    purchaseButton, purchaseProgressBar,
                                    ((BitmapDrawable) background.getDrawable()).getBitmap());
                        }
                    }
                }
            });
        }

    }

    /**
     * Uses the host's entry for the raw price plus its "currency" entry when a price locale is set
     * and a matching entry exists, otherwise the raw price with "$" appended. Example: price
     * "1.99" with an entry under "1.99" gives that entry followed by the currency; without it the
     * result is "1.99$".
     */
    public String formatPrice(Map<String, Object> item) {
        String formattedPrice = item.get("price").toString();
        if (((PurchaseBackground) context).priceLocale.length() > 0 && ((PurchaseBackground) context).prices.size() > 0
                && ((PurchaseBackground) context).prices.get(item.get("price").toString()) != null) {

            formattedPrice = ((PurchaseBackground) context).prices.get(item.get("price").toString()) + ((PurchaseBackground) context).prices.get("currency").toString();

        }else {
            formattedPrice = formattedPrice + "$";
        }

        return formattedPrice;
    }

    /**
     * Shows the spinner, writes the bitmap to a JPEG in app-private storage, uploads it to the
     * event's background path and then fetches its download URL. After the save succeeds,
     * UploadCompleteListener and the listeners it attaches clear the spinner on each outcome.
     */
    public void uploadBackground(final Button button, final ProgressBar progressBar, Bitmap bitmap) {
        utils.startLoading(button, progressBar, 255, 255, 255);
        // Example: eventNumber 12 gives "/events/event12/background", so each upload replaces the
        // event's previous background object.
        String path = "/events/event" + ((PurchaseBackground) context).eventNumber + "/background";

        final StorageReference imageReference = ((PurchaseBackground) context).storageRef.child(path);

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Each upload overwrites this same local file.
        File mypath = new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close may leave the file incomplete, so it counts as not saved even if
                // compress succeeded.
                saved = false;
            }
        }
        // Stops with the spinner cleared and an error toast; nothing is uploaded.
        if (!saved) {
            utils.finishLoading(button, progressBar, 255, 255, 255);
            utils.showErrorToast("Error al guardar la imagen", "Error while uploading the image", "Erro ao salvar a imagem", context);
            return;
        }

        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        // The metadata builder sets the content type of the upload
        metadataBuilder.setContentType("image/jpg");

        StorageMetadata metadata = metadataBuilder.build();

        UploadTask uploadTask = imageReference.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);

        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // A failed upload fails the URL task, so only UploadCompleteListener reports it.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }

                // Continue with the task that yields the uploaded image's Uri
                return imageReference.getDownloadUrl();
            }
        })
                .addOnCompleteListener(new UploadCompleteListener(this, button, progressBar));
    }

    /**
     * Replaces the whole list and redraws every row; null shows no rows.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // BackgroundViewHolder is the only holder this adapter creates, so the cast holds.
        BackgroundViewHolder vh = (BackgroundViewHolder)holder;

        utils.loadImageWithFallback(items.get(position).get("image").toString(), "background", vh.background, ((PurchaseBackground)context).targets, true, context);

        // With no purchased ids the button label and price visibility keep whatever the layout or
        // a recycled row last had.
        if (((PurchaseBackground)context).purchasedIds.size() > 0) {
            // Rows that are neither owned nor the "idBackgroundFree" id show a price. A positive
            // price offers purchase with formatPrice, and a zero or negative one offers to set it
            // for free.
            if (!((PurchaseBackground)context).purchasedIds.contains(items.get(position).get("purchaseId").toString()) && !items.get(position).get("purchaseId").toString().equals("idBackgroundFree")) {
                if (Float.parseFloat(items.get(position).get("price").toString()) > 0) {
                    vh.purchaseButton.setText(utils.localize("COMPRAR", "PURCHASE", "COMPRAR", context));
                    vh.price.setText(formatPrice(items.get(position)));
                } else {
                    vh.purchaseButton.setText(utils.localize("INSTALAR", "SET", "INSTALAR", context));
                    vh.price.setText(utils.localize("GRATIS", "FREE", "GRÁTIS", context));
                }

                vh.priceTitle.setText(utils.localize("Precio:", "Price:", "Preço:", context));
                vh.price.setVisibility(View.VISIBLE);
                vh.priceTitle.setVisibility(View.VISIBLE);

            } else {
                // Owned rows and the free id offer to set the image and hide the price; INVISIBLE
                // keeps the row's layout space.
                vh.purchaseButton.setText(utils.localize("INSTALAR", "SET", "INSTALAR", context));
                vh.price.setVisibility(View.INVISIBLE);
                vh.priceTitle.setVisibility(View.INVISIBLE);
            }
        }

        vh.viewButton.setText(utils.localize("Ver", "View", "Ver", context));
        // Each bind collapses the row to 122dp so a recycled, expanded row never shows expanded;
        // this is also the exact height the click toggles compare against.
        ViewGroup.LayoutParams layoutParams = vh.container.getLayoutParams();
        layoutParams.height = (int) utils.dpToPx(122f, context);
        vh.container.setLayoutParams(layoutParams);

        utils.styleTransparentButton(vh.purchaseButton);
        utils.applyFont(vh.priceTitle, "regular", context);
        utils.applyFont(vh.price, "bold", context);
        utils.applyFont(vh.purchaseButton, "bold", context);
        utils.applyFont(vh.viewButton, "bold", context);

        // Clears any spinner and disabled state left on a recycled row by an earlier tap.
        vh.purchaseButton.setEnabled(true);
        vh.purchaseProgressBar.setVisibility(View.GONE);
    }
}
