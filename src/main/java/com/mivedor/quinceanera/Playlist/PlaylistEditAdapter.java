/*
 * Shows the tracks saved in an event's playlist as rows with track, artist, a cover loaded by
 * Picasso and a background colour, and deletes a track from Firestore after a confirmation sheet.
 * items holds one map per row, using the keys PlaylistAddAdapter writes (track, artist, image,
 * color, id, spotifyUrl). trackIds holds, at the same index, the Firestore document id that
 * deletion targets. The context must be a PlaylistEdit activity, read by cast for its picassoItems
 * list, Firestore instance and event number. Each holder records its latest image target so
 * callbacks from an older bind leave the row alone.
 */
package com.mivedor.quinceanera.Playlist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaylistEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Must be non-null, because getItemCount calls size on it directly.
     */
    private List<Map<String,Object>> items = null;
    String logTag = "PlaylistEditAdapter";
    /**
     * Kept index-aligned with items; a delete removes the same index from both lists.
     */
    List<String> trackIds;
    UiHelper uiHelper = new UiHelper();

    // constructor
    public PlaylistEditAdapter(Context context, List<Map<String,Object>> items, List<String> trackIds){
        this.context = context;
        this.items = items;
        this.trackIds = trackIds;
        LayoutInflater.from(context);
    }

    /**
     * Replaces both lists and rebinds every row. The two lists must have equal length, since
     * delete removes matching indexes from each.
     */
    public void updateData(List<Map<String,Object>> items, List<String> trackIds)  {
        this.items = items;
        this.trackIds = trackIds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PlaylistEditViewHolder playlistEditViewHolder = (PlaylistEditViewHolder) holder;

        playlistEditViewHolder.trackName.setText(items.get(position).get("track").toString());
        playlistEditViewHolder.artistName.setText(items.get(position).get("artist").toString());

        // Stored channels are fractions of 1; for example, red 0.502 gives round(0.502 × 255) =
        // round(128.01) = 128. The fixed alpha 0xf2 (242) matches the 0.95 alpha written with the
        // colour (0.95 × 255 = 242.25). parseFloat on toString accepts both the integer 1 defaults
        // and Double fractions.
        if (items.get(position).get("color") != null) {
            Map<String,Object> items_map = (Map<String,Object>) items.get(position).get("color");
            int r = Math.round((Float.parseFloat(items_map.get("red").toString()) * 255));
            int g = Math.round((Float.parseFloat(items_map.get("green").toString()) * 255));
            int b = Math.round((Float.parseFloat(items_map.get("blue").toString()) * 255));
            playlistEditViewHolder.image.setBackgroundColor(Color.argb(0xf2,r,g,b));
        }

        // Captured so the image callback checks the colour of the item this bind was for, not
        // whatever sits at this position when the load finishes.
        final Map<String,Object> boundItem = items.get(position);
        // Picasso holds a Target only weakly, so it is also kept in picassoItems until a
        // callback removes it.
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "bitmap onPrepare");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.debug(logTag, "bitmap failed:" + e);
                int fallbackPhotoId = context.getResources().getIdentifier("emptyplaylistphoto", "drawable", context.getPackageName());
                try{
                    Drawable fallbackDrawable = context.getResources().getDrawable(fallbackPhotoId);
                    // Only the holder's latest target may touch its views, so a failure from an
                    // earlier bind leaves the current image alone.
                    if (playlistEditViewHolder.boundTarget == this) {
                        playlistEditViewHolder.smallImage.setImageDrawable(fallbackDrawable);
                    }
                } catch (OutOfMemoryError err) {
                    AppLog.debug(logTag, "bitmap failed e:" + err);
                }
                if (((PlaylistEdit) context).picassoItems != null) {
                    ((PlaylistEdit) context).picassoItems.remove(this);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLog.debug(logTag, "bitmap loaded");
                if (playlistEditViewHolder.boundTarget != this) {
                    // the holder has been rebound to another row since this load started
                    if (((PlaylistEdit) context).picassoItems != null) {
                        ((PlaylistEdit) context).picassoItems.remove(this);
                    }
                    return;
                }
                Drawable loadedDrawable = new BitmapDrawable(context.getResources(), bitmap);
                playlistEditViewHolder.smallImage.setImageDrawable(loadedDrawable);
                // without a stored colour, take the background from the cover art
                if (boundItem.get("color") == null) {
                    // With no muted swatch, the 0xffffff default has zero alpha and the background
                    // turns transparent.
                    int rgb = Palette.from(bitmap).generate().getMutedColor(0xffffff);
                    playlistEditViewHolder.image.setBackgroundColor(rgb);

                }
                if (((PlaylistEdit) context).picassoItems != null) {
                    ((PlaylistEdit) context).picassoItems.remove(this);
                }
            }
        };

        // Added before the load starts, because a memory-cache hit can call back inside into().
        // Its removal from the list must then find the target already present.
        if (((PlaylistEdit) context).picassoItems != null) {
            ((PlaylistEdit) context).picassoItems.add(target);
        }

        // Also set before the load, so a synchronous cache hit already sees this target as current
        // instead of discarding its bitmap as stale.
        playlistEditViewHolder.boundTarget = target;
        Picasso.get().load(items.get(position).get("image").toString()).into(target);

        // Set on every bind, so a recycled holder always shows the red outlined DELETE button.
        playlistEditViewHolder.deleteButton.setText(uiHelper.localize("ELIMINAR", "DELETE", "EXCLUIR", context));
        uiHelper.styleButtonWithColor(playlistEditViewHolder.deleteButton, 251, 0, 73);
        playlistEditViewHolder.deleteButton.setTextColor(Color.argb(255, 251, 0, 73));

        uiHelper.applyFont(playlistEditViewHolder.trackName, "regular", context);
        uiHelper.applyFont(playlistEditViewHolder.artistName, "demi", context);
        uiHelper.applyFont(playlistEditViewHolder.deleteButton, "bold", context);
        uiHelper.setLayoutColor(playlistEditViewHolder.itemLayout, 0xff, 0xff, 0xff);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View playlistEditView = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_edit_item, parent, false);
        return new PlaylistEditViewHolder(playlistEditView);
    }

    /**
     * Wires both buttons once per holder. Positions are read with getAdapterPosition when a button
     * or sheet option is chosen, so the listeners follow the holder's current row.
     */
    public class PlaylistEditViewHolder extends RecyclerView.ViewHolder {
        ImageView image, smallImage;
        TextView trackName, artistName;
        Button deleteButton;
        RelativeLayout itemLayout;
        ProgressBar deleteProgress;
        ImageButton spotifyButton;
        /**
         * Target of this holder's latest load; the image callbacks compare against it to detect a
         * rebind.
         */
        Target boundTarget;

        public PlaylistEditViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.imageView);
            smallImage = (ImageView) itemView.findViewById(R.id.smallImageView);
            trackName = (TextView) itemView.findViewById(R.id.track);
            artistName = (TextView) itemView.findViewById(R.id.artist);
            deleteButton = (Button) itemView.findViewById(R.id.deleteButton);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.view);
            deleteProgress = (ProgressBar) itemView.findViewById(R.id.deletePB);
            spotifyButton = (ImageButton) itemView.findViewById(R.id.spotifyButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captured for the Firestore callbacks, which also reach this same adapter
                    // through outerAdapter().
                    final PlaylistEditAdapter adapter = outerAdapter();

                    ArrayList<String> confirmationOptions = new ArrayList<>();
                    confirmationOptions.add(uiHelper.localize("Eliminar", "Delete", "Excluir", context));
                    AlertDialogBuilder builder = new AlertDialogBuilder(context, confirmationOptions);
                    builder.setTitle(uiHelper.localize("Eliminar track\n\n¿Estás segura de que quieres eliminar este track de tu playlist?",
                                    "Delete track\n\nAre you sure you want to delete this track from the playlist?",
                                    "Excluir a faixa\n\nTem certeza de que deseja excluir esta faixa da playlist?", context)).setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", context))
                        .setTitleColor(Color.argb(255,170,170,170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73))
                        .show(new OnDialogClickListener() {
                            @Override
                            public void onClick(String tag, int which) {
                                // option 0 is the delete entry
                                if (which == 0) {
                                    // The position is read when the option is picked. The id is
                                    // kept so the success callback can find the row again even if
                                    // other rows move in the meantime.
                                    final String deletedId = outerAdapter().trackIds.get(getAdapterPosition());

                                    // The spinner stays until one of the listeners below calls
                                    // finishLoading; the request deletes
                                    // events/event<eventNumber>/playlists/<deletedId>.
                                    outerAdapter().uiHelper.startLoading(deleteButton, deleteProgress, 251, 0, 73);
                                    ((PlaylistEdit) context).firestore.collection("events").document("event" + ((PlaylistEdit) context).eventNumber).collection("playlists")
                                            .document(deletedId)
                                            .delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void avoid) {
                                                    outerAdapter().uiHelper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                    // Looks the id up again instead of reusing the old
                                                    // position, because another delete or an updateData
                                                    // call can shift indexes. For example, with deletes
                                                    // pending at indexes 1 and 3, if index 1 finishes
                                                    // first, the second id moves to index 2. An index of
                                                    // -1 removes nothing.
                                                    int removeIndex = outerAdapter().trackIds.indexOf(deletedId);
                                                    if (removeIndex >= 0) {
                                                        // Both lists lose the same index so they stay
                                                        // aligned, and notifyItemRemoved lets RecyclerView
                                                        // shift the later rows.
                                                        items.remove(removeIndex);
                                                        outerAdapter().trackIds.remove(removeIndex);
                                                        outerAdapter().notifyItemRemoved(removeIndex);
                                                    }
                                                    adapter.uiHelper.showWarningToast("Has eliminado el track", "You have deleted the track", "Você excluiu a faixa", adapter.context);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    outerAdapter().uiHelper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                    adapter.uiHelper.showErrorToast("Error al eliminar el track", "Track deleting error", "Erro ao excluir a faixa", adapter.context);
                                                    AppLog.error(adapter.logTag, "Error updating document", e);
                                                }
                                            });
                                }
                            }
                        });
                }
            });

            spotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageManager pm = context.getPackageManager();
                    try {
                        // Throws when the Spotify app is absent, which sends control to the web
                        // fallback below.
                        pm.getPackageInfo("com.spotify.music", 0);
                        Intent spotifyIntent = new Intent(Intent.ACTION_VIEW);
                        // Uses the item's stored id field, not the Firestore document id held in
                        // trackIds.
                        spotifyIntent.setData(Uri.parse("spotify:track:" + items.get(getAdapterPosition()).get("id").toString()));
                        spotifyIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        context.startActivity(spotifyIntent);
                    } catch (Exception e) {
                        // Spotify app missing or not startable: open the web link instead
                        Intent webIntent = new Intent(context, WebController.class);
                        webIntent.putExtra("url", items.get(getAdapterPosition()).get("spotifyUrl").toString()+"?nd=1");
                        context.startActivity(webIntent);
                    }
                }
            });


        }
        /**
         * Returns the enclosing adapter. The nested sheet and Firestore listeners use it to reach
         * trackIds, uiHelper and notifyItemRemoved.
         */
        final PlaylistEditAdapter outerAdapter() {
            return PlaylistEditAdapter.this;
        }
    }
}
