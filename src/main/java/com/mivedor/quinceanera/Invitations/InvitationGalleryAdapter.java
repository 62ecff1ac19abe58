/*
 * Adapter for a RecyclerView that shows a mixed list of header rows and invitation cards, each row
 * backed by a map in a list indexed by adapter position. On bind, each card picks an image URL,
 * loads it with Picasso into a Target, and sets its main button label from the card's "purchased"
 * and "saved" keys. Clicks read the clicked row's map again to open a preview, open the editor, or
 * export a purchased invitation to the DCIM folder. Targets are added to the hosting
 * InvitationsGallery's pictureTargets list until they finish, since Picasso holds Targets only
 * weakly. The context is cast to InvitationsGallery in several places, so it must be that
 * activity.
 */
package com.mivedor.quinceanera.Invitations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitationGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Each map may carry "header", "image", "imageEs", "imageEn", "imagePt", "purchased" and
     * "saved"; header rows are detected by the mere presence of "header".
     */
    private List<Map<String, Object>> items = null;
    /**
     * Read with the same index as items, header rows included, so the two lists must stay aligned
     * position for position.
     */
    List<String> ids;
    String TAG = "InvitationsGalleryAdapter";
    UiHelper utils = new UiHelper();

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * Listeners are attached once per holder and look up the row at click time through
     * getAdapterPosition, so they follow whatever row the recycled holder is currently bound to.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageButton previewButton;
        Button customizeButton;
        Button photoButton;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
            previewButton = itemView.findViewById(R.id.previewButton);
            customizeButton = itemView.findViewById(R.id.customizeButton);
            photoButton = itemView.findViewById(R.id.imageButton);

            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is -1 while the row is being removed or data is pending layout;
                    // indexing with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent preview = new Intent(context, InvitationPreview.class);
                    // A non-empty "image" wins over the three localized URLs, the same rule
                    // onBindViewHolder uses, so the preview shows the pictured card; the fallback
                    // needs all three localized keys present, since each is converted with
                    // toString.
                    if(items.get(getAdapterPosition()).get("image") != null && items.get(getAdapterPosition()).get("image").toString().length() > 0) {
                        preview.putExtra("invitationImage", items.get(getAdapterPosition()).get("image").toString());
                    }
                    else {
                        preview.putExtra("invitationImage",utils.localize(items.get(getAdapterPosition()).get("imageEs").toString(), items.get(getAdapterPosition()).get("imageEn").toString(), items.get(getAdapterPosition()).get("imagePt").toString(), context));
                    }
                    context.startActivity(preview);
                }
            });

            customizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Presence of "purchased", whatever its value, switches this button from
                    // opening the editor to exporting the image.
                    if(items.get(getAdapterPosition()).get("purchased") != null) {
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                                AppLog.debug(TAG, "bitmap loaded");
                                saveBitmap(bitmap);
                                if (((InvitationsGallery) context).pictureTargets != null) {
                                    ((InvitationsGallery) context).pictureTargets.remove(this);
                                }
                            }
                            @Override public void onBitmapFailed (Exception e, Drawable errorDrawable){
                                AppLog.debug(TAG, "bitmap failed:" + e);
                                if (((InvitationsGallery) context).pictureTargets != null) {
                                    ((InvitationsGallery) context).pictureTargets.remove(this);
                                }
                            }
                            @Override public void onPrepareLoad (Drawable placeHolderDrawable){
                                AppLog.debug(TAG, "bitmap onPrepare");
                            }
                        };
                        // Holding the Target in the activity's list keeps it reachable until one
                        // of the two callbacks removes it.
                        if (((InvitationsGallery) context).pictureTargets != null) {
                            ((InvitationsGallery) context).pictureTargets.add(target);
                        }

                        RequestCreator requestCreator = Picasso.get().load(items.get(getAdapterPosition()).get("image").toString());
                        // With the OFFLINE policy the request only succeeds if Picasso already has
                        // the image cached, for example from this row's bind; otherwise
                        // onBitmapFailed runs and nothing is saved beyond a debug log.
                        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);

                        requestCreator.into(target);
                    }
                    else {
                        Intent editor = new Intent(context, InvitationEditor.class);
                        // The cast makes the map Serializable for the intent extra and requires
                        // the items list to hold HashMap instances, or a ClassCastException is
                        // thrown.
                        editor.putExtra("invitationMap", (HashMap<String, Object>) items.get(getAdapterPosition()));
                        // The id is passed only when "saved" parses as true (case-insensitive
                        // "true"); onBindViewHolder shows the EDIT label on mere presence of the
                        // key, so a value of "false" gets that label without an id here.
                        if(items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            editor.putExtra("idString", ids.get(getAdapterPosition()));
                        }
                        context.startActivity(editor);
                    }
                }
            });

            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // For purchased rows the photo button does nothing; exporting goes through
                    // customizeButton instead.
                    if(items.get(getAdapterPosition()).get("purchased") == null) {
                        Intent editor = new Intent(context, InvitationEditor.class);
                        editor.putExtra("invitationMap", (HashMap<String, Object>) items.get(getAdapterPosition()));
                        if(items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            editor.putExtra("idString", ids.get(getAdapterPosition()));
                        }
                        context.startActivity(editor);
                    }
                }
            });
        }
    }

    // View type 1 marks a header row, 0 an invitation row
    @Override
    public int getItemViewType(final int position) {
        return items.get(position).get("header") != null ? 1 : 0;
    }

    public InvitationGalleryAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;

        LayoutInflater mInflater = LayoutInflater.from(context);
    }

    /**
     * The permission request is asynchronous and this call returns without writing, so the bitmap
     * is dropped and the user has to export again after granting. Since the outer check already
     * needs SDK below Q, the inner range effectively means API 23 up to Q. Below API 23 no request
     * is made, and saving goes ahead.
     */
    public void saveBitmap(Bitmap bitmap) {
        OutputStream outputStream = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The grant result goes to the InvitationsGallery activity under request code 101.
                ActivityCompat.requestPermissions((InvitationsGallery) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        try {
            // Saves under DCIM/Camera/<localized folder>. mkdirs also creates DCIM/Camera.
            String location = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/" + utils.localize("Invitaciones", "Invitations", "Convites", context);
            File file2 = new File(location);
            if (!file2.exists())
                file2.mkdirs();

            // The name is the localized word followed by the current epoch milliseconds, e.g.
            // "Invitation" + 1234567890123 + ".jpg", so two saves within the same millisecond
            // would reuse one file name.
            String fileName = utils.localize("Invitación", "Invitation", "Convite", context)+Calendar.getInstance().getTimeInMillis()+".jpg";
            File file = new File(file2, fileName);
            try {
                outputStream = new FileOutputStream(file);
                // Quality 100 is the maximum JPEG quality, so the export keeps as much detail as
                // JPEG allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                AppLog.debug(TAG, "Save filter exception:"+e);
                e.printStackTrace();
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                // Rethrowing sends control to the outer catch, which shows the error toast and
                // skips the media scan and success toast.
                throw e;
            }

            // Scanning registers the new file with the media store so gallery apps list it without
            // a rescan of storage.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpg"}, null);
            utils.showSuccessToast("Has guardado la invitación", "You have saved the invitation","Você salvou convite", context);

        } catch (Exception e) {
            AppLog.debug(TAG, "save filter not found:"+e);
            utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation","Erro ao salvar convite", context);
        }
    }

    /**
     * Both lists are replaced together to keep them aligned; notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setData(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // items must be non-null, because both the constructor and setData store it as given.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (items.get(position).get("header") != null) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.headerText.setText(items.get(position).get("header").toString());
            utils.applyFont(headerViewHolder.headerText, "bold", context);
            return;
        }

        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // Holders are recycled, so state left from an earlier row is reset: the preview button
        // stays hidden until a bitmap arrives, and the tag is cleared before a new Target is
        // stored.
        viewHolder.previewButton.setVisibility(View.GONE);
        viewHolder.image.setTag(null);

        String url;
        if(items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
            url = items.get(position).get("image").toString();
        }
        else {
            // localize may pick any of the three, so each localized key must exist on rows without
            // a usable "image".
            url = utils.localize(items.get(position).get("imageEs").toString(), items.get(position).get("imageEn").toString(), items.get(position).get("imagePt").toString(), context);
        }


        if(url != null && url.length() > 0) {

            AppLog.debug(TAG,"Image url:"+url);
            Target target = new Target() {
                @Override public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                    AppLog.debug(TAG, "bitmap loaded");
                    if (((InvitationsGallery) context).pictureTargets != null) {
                        ((InvitationsGallery) context).pictureTargets.remove(this);
                    }
                    // The tag holds the holder's latest Target; if the holder was rebound before
                    // this load finished, the tag points elsewhere and the stale bitmap is
                    // ignored. Removal from pictureTargets happens first so stale Targets are
                    // still released.
                    if (viewHolder.image.getTag() != this) {
                        return;
                    }
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    viewHolder.image.setImageDrawable(bitmapDrawable);
                    // position is the value captured at bind time, so this reads the row the
                    // Target was created for.
                    if (items.get(position).get("purchased") == null) {
                        viewHolder.previewButton.setVisibility(View.VISIBLE);
                    }
                }
                @Override public void onBitmapFailed (Exception e, Drawable errorDrawable){
                    AppLog.debug(TAG, "bitmap failed:" + e);
                    // The placeholder drawable is looked up by name at runtime rather than through
                    // a generated resource constant.
                    int resId = context.getResources().getIdentifier("emptyfullscreenphoto","drawable",context.getPackageName());
                    try {
                        Drawable defaultDrawable = context.getResources().getDrawable(resId);
                        // Unlike the success path, the list removal below runs after this check,
                        // but the same tag guard keeps a stale failure from overwriting a newer
                        // image.
                        if (viewHolder.image.getTag() == this) {
                            viewHolder.image.setImageDrawable(defaultDrawable);
                        }
                    }
                    catch(OutOfMemoryError ex) {
                        AppLog.debug(TAG, "bitmap failed e:" + ex);
                    }
                    if (((InvitationsGallery) context).pictureTargets != null) {
                        ((InvitationsGallery) context).pictureTargets.remove(this);
                    }
                }
                @Override public void onPrepareLoad (Drawable placeHolderDrawable){
                    AppLog.debug(TAG, "bitmap onPrepare");
                }
            };
            // The tag is set before into() because Picasso can deliver a memory-cached bitmap
            // synchronously inside into(), and that callback must already see its own Target as
            // current.
            viewHolder.image.setTag(target);
            if (((InvitationsGallery) context).pictureTargets != null) {
                ((InvitationsGallery) context).pictureTargets.add(target);
            }

            RequestCreator requestCreator = Picasso.get().load(url);
            // Decoded bitmaps are scaled to 411 by 576 pixels, which keeps memory per card
            // bounded.
            requestCreator.resize(411, 576);
            requestCreator.into(target);
        }
        else {
            int resId = context.getResources().getIdentifier("emptyfullscreenphoto","drawable",context.getPackageName());
            try {
                Drawable defaultDrawable = context.getResources().getDrawable(resId);
                viewHolder.image.setImageDrawable(defaultDrawable);
            }
            catch(OutOfMemoryError ex) {
                AppLog.debug(TAG, "bitmap failed e:" + ex);
            }
        }

        // Label and colour are set on every bind because recycled buttons keep the previous row's
        // styling: purchased gives blue EXPORT (0,122,255), saved gives green EDIT, and anything
        // else gives green CUSTOMIZE (76,218,100).
        if(items.get(position).get("purchased") != null) {
            viewHolder.customizeButton.setText(utils.localize("EXPORTAR", "EXPORT", "EXPORTAR", context));
            utils.styleButtonWithColor(viewHolder.customizeButton, 0, 122, 255);
            viewHolder.customizeButton.setTextColor(Color.argb(255, 0,122,255));
        }
        else if(items.get(position).get("saved") != null) {
            viewHolder.customizeButton.setText(utils.localize("EDITAR", "EDIT", "EDITAR", context));
            utils.styleButtonWithColor(viewHolder.customizeButton, 76, 218, 100);
            viewHolder.customizeButton.setTextColor(Color.argb(255, 76,218,100));
        }
        else {
            viewHolder.customizeButton.setText(utils.localize("PERSONALIZAR", "CUSTOMIZE", "PERSONALIZAR", context));
            utils.styleButtonWithColor(viewHolder.customizeButton, 76, 218, 100);
            viewHolder.customizeButton.setTextColor(Color.argb(255, 76,218,100));
        }
        utils.applyFont(viewHolder.customizeButton, "bold", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 1 is treated as an invitation row, matching getItemViewType's
        // two values.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitations_gallery_item, parent, false);
            return new InvitationGalleryAdapter.ItemViewHolder(view);
        }
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitations_gallery_item_header, parent, false);
        return new InvitationGalleryAdapter.HeaderViewHolder(headerView);
    }
}
