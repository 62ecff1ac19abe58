/*
 * Shows a list of maps in a RecyclerView, either as header rows or as filter cards. Each card
 * loads its image with Picasso into a Target. That Target is stored as the photo view's tag and in
 * the hosting SnapchatGallery's pendingTargets list. Each callback checks the tag so results from
 * an older bind are dropped. The card buttons open FilterPreview or SnapchatEditor. For purchased
 * entries, the image is reloaded from cache and saved as a PNG under DCIM. The context must be a
 * SnapchatGallery, since every target and permission path casts it, and items and ids are indexed
 * by the same adapter position.
 */
package com.mivedor.quinceanera.Snapchat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses view type 1 for header rows and 0 for cards; getItemViewType and onCreateViewHolder must
 * agree on these values.
 */
public class SnapchatGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * A map is a header row when it has a non-null "header" value. Otherwise it is a card, read
     * through "image", "imageEs", "imageEn", "imagePt", "backgroundPreview", "purchased" and
     * "saved". It must not be null, because getItemCount calls size() on it.
     */
    private List<Map<String, Object>> items = null;
    String TAG = "SnapchatGalleryAdapter";
    UiHelper helper = new UiHelper();
    Context context;
    /**
     * Read at the same position as items, and only for entries whose "saved" value parses as true.
     */
    List<String> ids;

    /**
     * The context is cast to SnapchatGallery in the bind and click paths, so another kind of
     * Context fails there with a ClassCastException.
     */
    public SnapchatGalleryAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
        LayoutInflater mInflater = LayoutInflater.from(context);

    }

    /**
     * Writes the bitmap as a PNG under DCIM/Camera/Snapchat, then shows a toast. If the permission
     * is not yet granted on API 23 to 28, it asks for it with request code 101 and returns without
     * saving, so the user has to export again after granting.
     */
    public void saveFilter(Bitmap finalBitmap){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Together with the outer check, this branch only runs on API 23 to 28; on older
            // versions the code falls through and tries the write anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions((SnapchatGallery) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                return;
            }
        }
        try {
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            File myDir = new File(root + "/Camera/Snapchat");
            if (!myDir.exists()) {
                // mkdirs also creates DCIM/Camera when it is missing.
                myDir.mkdirs();
            }

            // The file name comes from the current millisecond, so two saves in the same
            // millisecond would share a name, and the second FileOutputStream would overwrite the
            // first file.
            String fname = "Filter" + Calendar.getInstance().getTimeInMillis() + ".png";
            File file = new File(myDir, fname);
            try (FileOutputStream out = new FileOutputStream(file)) {

                // PNG is lossless, so Android ignores the quality value of 100 here.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();

            } catch (Exception e) {
                // A failed write is logged here and the method returns, so no scan or toast
                // runs.
                AppLog.debug(TAG, "Save filter exception:" + e);
                e.printStackTrace();
                return;
            }

            // Make the saved file visible in the gallery
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/png"}, null);

            // Reached only after the stream was written and closed without an exception.
            helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", context);

        } catch (Exception e) {
            // Catches failures outside the stream block, such as resolving or creating the
            // directory; these are only logged, and no toast is shown.
            AppLog.debug(TAG, "save filter not found:" + e);
        }


    }

    /**
     * Replaces both lists together and redraws every row, so the caller must pass lists whose
     * positions line up.
     */
    public void setData(List<Map<String, Object>> entries, List<String> ids) {
        this.items = entries;
        this.ids = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null "header" value makes the row a header, whatever its type; the value is
        // rendered later with toString().
        if ( items.get(position).get("header") != null) return 1;
        else return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder ViewHolder, final int position ) {
        // Uses the same test as getItemViewType, so the cast matches the holder that
        // onCreateViewHolder built for this position.
        if (items.get(position).get("header") != null) {
            HeaderViewHolder holder = (HeaderViewHolder) ViewHolder;
            holder.headerTitle.setText(items.get(position).get("header").toString());
            helper.applyFont(holder.headerTitle, "bold", context);
        }
        else {
            final ItemViewHolder holder = (ItemViewHolder) ViewHolder;
            // Holders are recycled, so the preview button is hidden on every bind and shown again
            // only once this bind's image has loaded.
            holder.previewButton.setVisibility(View.GONE);
            String imageUrl = "";
                // A non-empty "image" wins. Otherwise the URL comes from the three language keys,
                // which must then all be non-null, or toString() throws.
                if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0)  imageUrl = items.get(position).get("image").toString();
                else imageUrl = helper.localize( items.get(position).get("imageEs").toString(),  items.get(position).get("imageEn").toString(),  items.get(position).get("imagePt").toString(), context);
                // Clearing the tag means a target still loading for an earlier bind of this holder
                // no longer matches, so it drops its bitmap instead of overwriting the
                // placeholder.
                if (imageUrl == null || imageUrl.length() <= 0) {
                    holder.photo.setTag(null);
                    int identifier = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", context.getPackageName());
                    try {
                        Drawable myDrawable = context.getResources().getDrawable(identifier);
                        holder.photo.setImageDrawable(myDrawable);
                    } catch (OutOfMemoryError e) {
                        AppLog.debug(TAG, "bitmap failed e:" + e);
                    }
                }
                else  {
                    AppLog.debug(TAG, "Image url:" + imageUrl);
                    // A new Target is created for each bind, so the tag identity check can tell
                    // this load apart from older ones.
                    Target mTarget = new Target(){

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            AppLog.debug(TAG, "bitmap onPrepare");
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppLog.debug(TAG, "bitmap loaded");
                            // The tag differs if the holder was rebound or cleared after this load
                            // started. The stale bitmap is then discarded, and the target is only
                            // released from pendingTargets.
                            if (holder.photo.getTag() != this) {
                                if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                                return;
                            }

                            try {
                                // Picks the backdrop by position: multiples of 3 get background3,
                                // other even positions get background2, and the rest get
                                // background1. For example, 0 and 3 give 3, 2 and 4 give 2, and 1
                                // and 5 give 1.
                                if (position % 3 == 0) {
                                    holder.backgroundImage.setImageResource(R.drawable.snapchat_background3);
                                } else if (position % 2 == 0) {
                                    holder.backgroundImage.setImageResource(R.drawable.snapchat_background2);
                                } else {
                                    holder.backgroundImage.setImageResource(R.drawable.snapchat_background1);
                                }
                            }
                            catch(OutOfMemoryError e){
                                // On OutOfMemoryError, the same choice is made again with a
                                // decoded bitmap scaled to 270x585. With the filter flag set to
                                // false, the scaling is unfiltered. The size 270x585 has the same
                                // 6:13 ratio as the 324x702 load size.
                                AppLog.debug("commonVoids", "getDrawable error:" + e);
                                // Fall back to a downscaled copy of the background
                                if (position % 3 == 0) {
                                    holder.backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.snapchat_background3), 270, 585, false));
                                } else if (position % 2 == 0) {
                                    holder.backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.snapchat_background2), 270, 585, false));
                                } else {
                                    holder.backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.snapchat_background1), 270, 585, false));
                                }

                            }

                            // Passing the Resources lets the drawable use the display density when
                            // it sizes the bitmap.
                            Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                            holder.photo.setImageDrawable(d);
                            if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                            // Shown only on a successful, current load, so preview can never be
                            // opened for a card whose image is still pending or failed.
                            holder.previewButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            AppLog.debug(TAG, "bitmap failed:" + e);
                            // Applies the same stale-bind check as onBitmapLoaded, so a late
                            // failure cannot replace a newer bind's image with the placeholder.
                            if (holder.photo.getTag() != this) {
                                if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                                return;
                            }
                            // The placeholder is looked up by name, and the preview button stays
                            // hidden after a failure.
                            int identifier = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", context.getPackageName());
                            try {
                                Drawable myDrawable = context.getResources().getDrawable(identifier);
                                holder.photo.setImageDrawable(myDrawable);
                            }
                            catch(OutOfMemoryError x){
                                AppLog.debug(TAG, "bitmap failed e:" + x);
                            }

                            if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                        }
                    };
                    // Hold the target in the activity while the image loads
                    holder.photo.setTag(mTarget);
                    // Picasso keeps only a weak reference to a Target. This list is therefore what
                    // keeps the anonymous target alive until one of its callbacks removes it. If
                    // the list is null, the view tag is the only other reference.
                    if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.add(mTarget);
                    RequestCreator creator = Picasso.get().load(imageUrl);
                    // Asks Picasso to scale the image to 324x702 pixels before delivery, which
                    // reduces to a 6:13 ratio.
                    creator.resize(324, 702);

                    // Starts the asynchronous load; Picasso delivers the callbacks on the main
                    // thread, where touching the views is allowed.
                    creator.into(mTarget);
                }
            // The value must be a HashMap whose channels are 0 to 1 numbers, each scaled to 0 to
            // 255. For example, 0.5 becomes Math.round(127.5) = 128.
            if (items.get(position).get("backgroundPreview") != null) {
                HashMap colorDic = (HashMap)items.get(position).get("backgroundPreview");
                int red = Math.round(Float.parseFloat(colorDic.get("red").toString()) * 255);
                int green = Math.round(Float.parseFloat(colorDic.get("green").toString()) * 255);
                int blue = Math.round(Float.parseFloat(colorDic.get("blue").toString()) * 255);
                int alpha = Math.round(Float.parseFloat(colorDic.get("alpha").toString()) * 255);
                holder.colorImage.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            else holder.colorImage.setBackgroundColor(Color.argb(122, 0, 0, 0));
            // Purchased cards show a blue EXPORT label. Otherwise the label is EDIT when "saved"
            // is present and CUSTOMIZE when it is not, in green. This label only checks for
            // presence, while the click handlers also require "saved" to parse as true before
            // passing idString.
            if (items.get(position).get("purchased") != null ) {
                holder.customizeButton.setText(helper.localize("EXPORTAR", "EXPORT",  "EXPORTAR", context));
                helper.styleButtonWithColor(holder.customizeButton, 0, 122, 255);
                holder.customizeButton.setTextColor(Color.argb(255, 0, 122, 255));
            }
            else {
                if (items.get(position).get("saved") != null ) holder.customizeButton.setText(helper.localize("EDITAR", "EDIT",  "EDITAR", context));
                else holder.customizeButton.setText(helper.localize("PERSONALIZAR", "CUSTOMIZE",  "PERSONALIZAR", context));
                helper.styleButtonWithColor(holder.customizeButton, 76, 218, 100);
                holder.customizeButton.setTextColor(Color.argb(255, 76, 218, 100));
            }
            helper.applyFont(holder.customizeButton, "bold", context);
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 comes from getItemViewType for header entries.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_gallery_item_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_gallery_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Holds only the title text that onBindViewHolder fills for header rows.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * The listeners are attached once per holder and read the position at click time, so they stay
     * correct after the holder is recycled for another row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        ImageView colorImage;
        ImageView photo;
        Button imageButton;
        ImageButton previewButton;
        Button customizeButton;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            backgroundImage = itemView.findViewById(R.id.backgroundImageView);
            colorImage = itemView.findViewById(R.id.colorImageView);
            photo = itemView.findViewById(R.id.imageView);
            imageButton = itemView.findViewById(R.id.imageButton);
            previewButton = itemView.findViewById(R.id.previewButton);
            customizeButton = itemView.findViewById(R.id.customizeButton);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row was removed or an update is pending. Returning
                    // early avoids indexing items with -1.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;

                    // The preview needs the camera. Without permission, it requests it with code
                    // 102 and opens nothing, so the user must tap again after granting.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
                        Intent intent = new Intent(context, FilterPreview.class);
                        // Chooses the URL the same way as the bind, so the preview shows the same
                        // image the card loaded.
                        if (items.get(getBindingAdapterPosition()).get("image") != null && items.get(getBindingAdapterPosition()).get("image").toString().length() > 0) intent.putExtra("filterImage", items.get(getBindingAdapterPosition()).get("image").toString());
                        else intent.putExtra("filterImage", helper.localize( items.get(getBindingAdapterPosition()).get("imageEs").toString(),  items.get(getBindingAdapterPosition()).get("imageEn").toString(),  items.get(getBindingAdapterPosition()).get("imagePt").toString(), context));
                        // "purchased" is added only when the entry has it; otherwise the extra is
                        // absent.
                        if (items.get(getBindingAdapterPosition()).get("purchased") != null) intent.putExtra("purchased", true);
                        context.startActivity(intent);
                    }
                    else ActivityCompat.requestPermissions((SnapchatGallery) context, new String[]{Manifest.permission.CAMERA }, 102);


                }
            });

            customizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // A purchased card is exported instead of edited, by loading the image again
                    // and passing the bitmap to saveFilter.
                    if (items.get(getBindingAdapterPosition()).get("purchased") != null) {

                        // This target is not set as any view's tag, so pendingTargets, when
                        // non-null, is what keeps it reachable until a callback runs.
                        Target mTarget = new Target(){

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                AppLog.debug(TAG, "bitmap onPrepare");
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                AppLog.debug(TAG, "bitmap failed:" + e);
                                if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                AppLog.debug(TAG, "bitmap loaded");
                                // saveFilter may ask for storage permission and return instead. In
                                // that case the first export on API 23 to 28 saves nothing.
                                saveFilter(bitmap);


                                if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.remove(this);
                            }
                        };
                        if (((SnapchatGallery) context).pendingTargets != null) ((SnapchatGallery) context).pendingTargets.add(mTarget);
                        // Uses only the "image" key, not the localized fallback, and applies no
                        // resize. The saved file therefore has the image's decoded size rather
                        // than 324x702.
                        RequestCreator creator = Picasso.get().load(items.get(getBindingAdapterPosition()).get("image").toString());
                        // OFFLINE allows only cached data. If the image is not cached,
                        // onBitmapFailed just logs the error and nothing is saved.
                        creator.networkPolicy(NetworkPolicy.OFFLINE);
                        creator.into(mTarget);


                    }
                    else {
                        Intent intent = new Intent(context, SnapchatEditor.class);
                        // The map must be a HashMap instance for this cast, and it is sent to the
                        // editor as a Serializable extra.
                        intent.putExtra("filterMap", (HashMap)items.get(getBindingAdapterPosition()));
                        // idString is sent only when "saved" parses as true; it is taken from ids
                        // at the same position.
                        if (items.get(getBindingAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getBindingAdapterPosition()).get("saved").toString()) == true) intent.putExtra("idString", ids.get(getBindingAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Tapping the image on a purchased card does nothing. For other cards, it
                    // opens the editor exactly like the customize button.
                    if (items.get(getBindingAdapterPosition()).get("purchased") == null) {
                        Intent intent = new Intent(context, SnapchatEditor.class);
                        intent.putExtra("filterMap", (HashMap)items.get(getBindingAdapterPosition()));
                        if (items.get(getBindingAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getBindingAdapterPosition()).get("saved").toString()) == true) intent.putExtra("idString", ids.get(getBindingAdapterPosition()));
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

}
