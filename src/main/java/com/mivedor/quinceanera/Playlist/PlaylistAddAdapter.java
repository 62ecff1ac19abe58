/*
 * Shows a JSON array of track search results as rows, each with the track and first artist name, a
 * cover image loaded by Picasso, and a button that writes the track into the event's playlist
 * collection in Firestore. The hosting context must be a PlaylistAdd activity: binding and clicks
 * cast it to read its picassoTargets list, Firestore instance, event number and playlist number.
 * addedIds decides whether each row's button shows the added state. The click handler later reads
 * that button label to refuse a second add. Each holder remembers its pending image target so that
 * a rebind can cancel it before starting another.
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaylistAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Each element is read as a JSON object with name, id, artists[0].name, album.images[1].url,
     * preview_url and external_urls.spotify; a null array gives zero rows.
     */
    private JSONArray tracks = null;
    String logTag = "PlaylistAddAdapter";
    /**
     * Ids of tracks already in the playlist. onBindViewHolder calls contains on this list for
     * every row, so it must be non-null whenever rows are bound.
     */
    List<String> addedIds;
    UiHelper uiHelper = new UiHelper();

    // constructor
    public PlaylistAddAdapter(Context context, JSONArray tracks, List<String> addedIds){
        this.context = context;
        this.tracks = tracks;
        this.addedIds = addedIds;
        LayoutInflater.from(context);
    }

    /**
     * Replaces both inputs and redraws every row. A null array becomes an empty one, so
     * getItemCount then returns 0.
     */
    public void updateData(JSONArray tracks, List<String> addedIds)  {
        if (tracks != null) {
            this.tracks = tracks;
        } else {
            this.tracks = new JSONArray();
        }
        this.addedIds = addedIds;
        notifyDataSetChanged();
    }

    /**
     * Only the added state changes here, but notifyDataSetChanged rebinds all rows, so each
     * button's label and style are recomputed from the new list.
     */
    public void setAddedIds(List<String> addedIds) {
        this.addedIds = addedIds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (tracks != null) {
            return tracks.length();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates PlaylistAddViewHolder.
        PlaylistAddViewHolder playlistAddViewHolder = (PlaylistAddViewHolder) holder;
        // A recycled holder may still have a load running for the row it showed before. Cancelling
        // that load and dropping it from the activity's list keeps the older cover from landing on
        // this row.
        if (playlistAddViewHolder.imageTarget != null) {
            Picasso.get().cancelRequest(playlistAddViewHolder.imageTarget);
            if (((PlaylistAdd) context).picassoTargets != null) {
                ((PlaylistAdd) context).picassoTargets.remove(playlistAddViewHolder.imageTarget);
            }
            playlistAddViewHolder.imageTarget = null;
        }

        try {

            playlistAddViewHolder.trackName.setText(tracks.getJSONObject(position).get("name").toString());
            playlistAddViewHolder.artistName.setText(tracks.getJSONObject(position).getJSONArray("artists").getJSONObject(0).get("name").toString());
            // Picasso holds a Target only weakly, so this one is also kept in the activity's
            // picassoTargets list until one of its callbacks removes it.
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.debug(logTag, "bitmap onPrepare");
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppLog.debug(logTag, "bitmap failed:" + e);
                    // On failure the code falls back to the drawable named emptyplaylistphoto,
                    // looked up by name in this app's package. An OutOfMemoryError while loading
                    // it is only logged, and the image is left as it was.
                    int fallbackPhotoId = context.getResources().getIdentifier("emptyplaylistphoto", "drawable", context.getPackageName());
                    try{
                        Drawable fallbackDrawable = context.getResources().getDrawable(fallbackPhotoId);
                        playlistAddViewHolder.smallImage.setImageDrawable(fallbackDrawable);
                    } catch (OutOfMemoryError err) {
                        AppLog.debug(logTag, "bitmap failed e:" + err);
                    }
                    if (((PlaylistAdd) context).picassoTargets != null) {
                        ((PlaylistAdd) context).picassoTargets.remove(this);
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppLog.debug(logTag, "bitmap loaded");
                    Drawable loadedDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    playlistAddViewHolder.smallImage.setImageDrawable(loadedDrawable);
                    // background colour taken from the cover art
                    int rgb = Palette.from(bitmap).generate().getMutedColor(0xffffff);
                    // getMutedColor returns the 0xffffff default when no muted swatch is found.
                    // That int has an alpha byte of 0, so the background then becomes fully
                    // transparent.
                    playlistAddViewHolder.image.setBackgroundColor(rgb);
                    if (((PlaylistAdd) context).picassoTargets != null) {
                        ((PlaylistAdd) context).picassoTargets.remove(this);
                    }
                }
            };

            // The target is registered and stored before the load starts, because a memory-cache
            // hit can call back inside into() and must already find it in the list.
            if (((PlaylistAdd) context).picassoTargets != null) {
                ((PlaylistAdd) context).picassoTargets.add(target);
            }
            playlistAddViewHolder.imageTarget = target;

            // Every bind first resets the button to the outlined ADD look, because a recycled
            // holder may still carry the solid ADDED look from another track.
            playlistAddViewHolder.addButton.setText(uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", context));
            uiHelper.styleButtonWithColor(playlistAddViewHolder.addButton, 76, 218, 100);
            playlistAddViewHolder.addButton.setTextColor(Color.argb(255, 76, 218, 100));

            // The id is compared in its string form, so addedIds must hold ids as text. A match
            // switches the button to solid green with white text.
            if (addedIds.contains(tracks.getJSONObject(position).get("id").toString())) {
                playlistAddViewHolder.addButton.setText(uiHelper.localize("AÑADIDO", "ADDED", "ADICIONADA", context));
                uiHelper.styleSolidButton(playlistAddViewHolder.addButton, 76, 218, 100);
                playlistAddViewHolder.addButton.setTextColor(Color.argb(255, 255, 255, 255));
            }

            // Uses the second entry of album.images. An album with fewer than two images throws
            // here, after the button setup above.
            Picasso.get().load(tracks.getJSONObject(position).getJSONObject("album").getJSONArray("images").getJSONObject(1).get("url").toString()).into(target);

        } catch (JSONException e) {
            // A missing key or a short array only skips the rest of this block; the fonts and
            // white row background below are still applied.
            AppLog.debug(logTag, "adapter exc: " + e);
        }

        uiHelper.applyFont(playlistAddViewHolder.trackName, "regular", context);
        uiHelper.applyFont(playlistAddViewHolder.artistName, "demi", context);
        uiHelper.applyFont(playlistAddViewHolder.addButton, "bold", context);
        uiHelper.setLayoutColor(playlistAddViewHolder.itemLayout, 0xff, 0xff, 0xff);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View playlistAddView = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_add_item, parent, false);
        return new PlaylistAddViewHolder(playlistAddView);
    }

    /**
     * Wires both buttons once per holder. The listeners read getAdapterPosition at click time, so
     * they act on whatever track the holder is bound to then.
     */
    public class PlaylistAddViewHolder extends RecyclerView.ViewHolder {
        ImageView image, smallImage;
        TextView trackName, artistName;
        Button addButton;
        RelativeLayout itemLayout;
        ProgressBar addProgress;
        ImageButton spotifyButton;
        /**
         * Target of the image load started by the latest bind, kept so the next bind can cancel
         * it.
         */
        Target imageTarget;


        public PlaylistAddViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.imageView);
            smallImage = (ImageView) itemView.findViewById(R.id.smallImageView);
            trackName = (TextView) itemView.findViewById(R.id.track);
            artistName = (TextView) itemView.findViewById(R.id.artist);
            addButton = (Button) itemView.findViewById(R.id.addButton);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.view);
            addProgress = (ProgressBar) itemView.findViewById(R.id.addPB);
            spotifyButton = (ImageButton) itemView.findViewById(R.id.spotifyButton);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label doubles as the added flag. When it already reads the localized
                    // ADDED text the click does nothing, so this check relies on localize
                    // returning the same string it returned during binding.
                    if (!addButton.getText().toString().equals(uiHelper.localize("AÑADIDO", "ADDED", "ADICIONADA", context))) {

                        final PlaylistAddAdapter adapter = outerAdapter();
                        final FirebaseFirestore db = ((PlaylistAdd) context).firestore;
                        // Every outcome below (Firestore success, Firestore failure or a JSON
                        // error) calls finishLoading to end this spinner.
                        uiHelper.startLoading(addButton, addProgress, 76, 218, 100);

                        try {


                            // With org.json, a JSON null reads back as JSONObject.NULL, whose text
                            // is "null", so "preview_url": null is stored as an empty previewUrl.
                            // If the key is absent, get throws JSONException, which the catch
                            // below handles.
                            final String preview_url = (tracks.getJSONObject(getAdapterPosition()).get("preview_url") != null && !tracks.getJSONObject(getAdapterPosition()).get("preview_url").toString().contains("null")) ? tracks.getJSONObject(getAdapterPosition()).get("preview_url").toString() : "";
                            Map<String, Object> track = new HashMap<>();
                            // If the row has left the adapter, getAdapterPosition returns -1 and
                            // getJSONObject throws JSONException, which lands in the same catch.
                            track.put("track", tracks.getJSONObject(getAdapterPosition()).get("name").toString());
                            track.put("artist", tracks.getJSONObject(getAdapterPosition()).getJSONArray("artists").getJSONObject(0).get("name").toString());
                            track.put("id", tracks.getJSONObject(getAdapterPosition()).get("id").toString());
                            // Joins the playlist number and the track id as text; for example,
                            // playlist 3 and id "abc" give "3abc".
                            track.put("idVotes", ((PlaylistAdd) context).playlistNumber + tracks.getJSONObject(getAdapterPosition()).get("id").toString());
                            track.put("previewUrl", preview_url);
                            track.put("spotifyUrl", tracks.getJSONObject(getAdapterPosition()).getJSONObject("external_urls").get("spotify").toString());
                            // Reads the same images[1] entry the row's cover was loaded from.
                            track.put("image", tracks.getJSONObject(getAdapterPosition()).getJSONObject("album").getJSONArray("images").getJSONObject(1).get("url").toString());
                            track.put("playlistNumber", ((PlaylistAdd) context).playlistNumber);
                            track.put("votes", 0);
                            // Defaults to white at alpha 0.95 and is overwritten below when a
                            // bitmap is shown. Channels are fractions of 1, not 0 to 255.
                            Map<String, Object> colorMap = new HashMap<>();
                            colorMap.put("red", 1);
                            colorMap.put("green", 1);
                            colorMap.put("blue", 1);
                            colorMap.put("alpha", 0.95f);

                            // The colour comes from whatever the small image shows now: the loaded
                            // cover or the fallback drawable.
                            Drawable drawable = smallImage.getDrawable();
                            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                            if (bitmap != null) {
                                int rgba = Palette.from(bitmap).generate().getMutedColor(0xffffff);
                                int rgb_red = Color.red(rgba);
                                int rgb_green = Color.green(rgba);
                                int rgb_blue = Color.blue(rgba);
                                // Each channel becomes a fraction: a muted colour of 0xff804020
                                // gives red 128/255 ≈ 0.502, green 0.251 and blue 0.125, each
                                // stored as a Double because a float is divided by 255.0. The
                                // 0xffffff default gives 1.0 for all three.
                                colorMap.put("red", (float)rgb_red/255.0);
                                colorMap.put("green", (float)rgb_green/255.0);
                                colorMap.put("blue", (float)rgb_blue/255.0);
                            }
                            track.put("color", colorMap);

                            // add creates a document with a generated id under
                            // events/event<eventNumber>/playlists. The listeners run later, after
                            // this click has returned.
                            db.collection("events").document("event" + ((PlaylistAdd)context).eventNumber).collection("playlists")

                                    .add(track)
                                    .addOnSuccessListener(new OnSuccessListener<com.google.firebase.firestore.DocumentReference>() {
                                        @Override
                                        public void onSuccess(com.google.firebase.firestore.DocumentReference documentReference) {
                                            // addedIds is not changed on success; only the spinner
                                            // ends and a toast is shown.
                                            adapter.uiHelper.finishLoading(addButton, addProgress, 76, 218, 100);
                                            adapter.uiHelper.showSuccessToast("Has añadido el track", "You have added the track", "Você adicionou uma faixa", adapter.context);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            adapter.uiHelper.finishLoading(addButton, addProgress, 76, 218, 100);
                                            adapter.uiHelper.showErrorToast("Error al añadir el track", "Track adding error", "Erro ao adicionar faixa", adapter.context);
                                            AppLog.error(logTag, "Error adding document", e);
                                        }
                                    });

                        }
                        catch (JSONException e) {
                            AppLog.debug(logTag, "add track exc: " + e);
                            uiHelper.finishLoading(addButton, addProgress, 76, 218, 100);
                            uiHelper.showErrorToast("Error al añadir el track", "Track adding error", "Erro ao adicionar faixa", context);
                        }
                    }
                }
            });

            spotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPackageInfo throws when the Spotify app is not installed, which sends
                    // control to the outer catch and the web page.
                    PackageManager pm = context.getPackageManager();
                    try {
                        pm.getPackageInfo("com.spotify.music", 0);
                        // An unreadable id falls back to the web link in external_urls. Only if
                        // that is also unreadable does the code 2 error toast appear.
                        try {
                            Intent spotifyIntent = new Intent(Intent.ACTION_VIEW);
                            spotifyIntent.setData(Uri.parse("spotify:track:" + tracks.getJSONObject(getAdapterPosition()).get("id").toString()));
                            spotifyIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            context.startActivity(spotifyIntent);
                        }
                        catch (JSONException e) {
                            try {
                                Intent webIntent = new Intent(context, WebController.class);
                                webIntent.putExtra("url", tracks.getJSONObject(getAdapterPosition()).getJSONObject("external_urls").get("spotify").toString() + "?nd=1");
                                context.startActivity(webIntent);
                            } catch (JSONException e2) {
                                uiHelper.showErrorToast("Error: código 2", "Error: code 2","Erro: código 2", context);
                            }
                        }
                    } catch (Exception e) {
                        // Spotify app missing or not startable: open the web link instead
                        try {
                            Intent webIntent = new Intent(context, WebController.class);
                            AppLog.debug(logTag, "url: " + tracks.getJSONObject(getAdapterPosition()).getJSONObject("external_urls").get("spotify").toString());
                            webIntent.putExtra("url", tracks.getJSONObject(getAdapterPosition()).getJSONObject("external_urls").get("spotify").toString() + "?nd=1");
                            context.startActivity(webIntent);
                        } catch (JSONException e2) {
                            uiHelper.showErrorToast("Error: código 22", "Error: code 22", "Erro: código 22", context);
                        }
                    }
                }
            });

        }

        /**
         * Gives the anonymous listeners a final handle on the enclosing adapter for use inside the
         * Firestore callbacks.
         */
        final PlaylistAddAdapter outerAdapter() {
            return PlaylistAddAdapter.this;
        }
    }
}
