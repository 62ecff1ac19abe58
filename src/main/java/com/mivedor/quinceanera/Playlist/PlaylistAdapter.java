/*
 * Binds a list of track maps to playlist rows in a RecyclerView: title and artist text, album art
 * loaded with Picasso, a background colour taken from the map or from the art, a preview player, a
 * vote toggle and a Spotify link. One MediaPlayer and one playingId are shared by every row, so
 * only one preview plays at a time. Starting a new preview refreshes the row that was playing
 * before, and onBindViewHolder shows STOP only on the row whose id matches playingId while audio
 * plays. Votes live in votedIds, which is loaded and saved through UiHelper under "votesList" and
 * reported to the Playlist activity's updateVotes. Each image target is held in the activity's
 * images collection while its load runs and is removed when the load ends or the row is bound
 * again.
 */
package com.mivedor.quinceanera.Playlist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for playlist rows. The context must be a Playlist activity, because the code casts it
 * for voting, images and votesEnabled. Each map needs "track", "artist", "image",
 * "previewUrl", "votes", "idVotes", "id" and "spotifyUrl"; "color" is optional. ids must run
 * parallel to items, position for position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Track maps indexed by adapter position; every row reads its fields from here on each bind or
     * click.
     */
    private List<Map<String, Object>> items = null;
    /**
     * Track ids at the same positions as items; used for votes, for playingId and for finding a
     * row again with indexOf.
     */
    List<String> ids;
    Context context;
    String logTag = "PlaylistAdapter";
    /**
     * idVotes values of the tracks the user has liked; the vote button state is derived from
     * membership in this list.
     */
    List<String> votedIds;
    UiHelper uiHelper = new UiHelper();
    /**
     * Single player shared by all rows, so pressing play on one row replaces any preview already
     * loaded.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Id of the track most recently started; the empty string means none has been started since
     * the adapter was created.
     */
    String playingId = "";

    // data is passed into the constructor
    public PlaylistAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        // Reads the saved votes through the constructor parameter, because the context field is
        // not assigned until the next line.
        this.votedIds = uiHelper.getStringList("votesList", context);
        this.context = context;
        this.items = items;
        this.ids = ids;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    /**
     * Acts only while audio is playing; reset returns the player to Idle so that a later
     * setDataSource call is accepted.
     */
    public void stopPlayback() {
        if (mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Swaps both lists by reference and rebinds every row; playingId is kept, so a playing track
     * that is still in the new ids keeps its STOP label.
     */
    public void updateData(List<Map<String, Object>> items, List<String> ids){
        this.items = items;
        this.ids = ids;
        this.notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, smallImageView;
        TextView trackText, artistText, voteCount;
        ImageButton voteButton;
        Button playButton;
        ProgressBar playProgress;
        RelativeLayout itemLayout;
        ImageButton spotifyButton;
        /**
         * Picasso target of the load last started for this row, kept so the next bind can cancel
         * it.
         */
        Target imageTarget;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            smallImageView = itemView.findViewById(R.id.smallImageView);
            trackText = itemView.findViewById(R.id.track);
            artistText = itemView.findViewById(R.id.artist);
            playButton = itemView.findViewById(R.id.playButton);
            playProgress = itemView.findViewById(R.id.playPB);
            voteButton = itemView.findViewById(R.id.voteButton);
            voteCount = itemView.findViewById(R.id.voteTitle);
            itemLayout = itemView.findViewById(R.id.view);
            spotifyButton = itemView.findViewById(R.id.spotifyButton);

            voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION while a layout is pending or after removal;
                    // returning here avoids reading index -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The count comes from the map, which this handler does not change, so the
                    // displayed text is only a local estimate. For example, votes 3 with the id
                    // already liked shows 2 and sends -1; otherwise it shows 4 and sends +1.
                    int votes = Integer.parseInt(items.get(getAdapterPosition()).get("votes").toString());
                    // A liked id whose count is 0 is treated as not liked, so the else branch runs
                    // and adds the id again with +1.
                    if(votedIds.contains(items.get(getAdapterPosition()).get("idVotes").toString()) && votes > 0){
                        voteButton.setImageResource(R.drawable.like);
                        voteCount.setTextColor(Color.argb(255, 251, 0, 73));
                        voteCount.setText((votes - 1) + "");
                        votedIds.remove(items.get(getAdapterPosition()).get("idVotes").toString());
                        ((Playlist) context).updateVotes(-1, ids.get(getAdapterPosition()));
                    } else {
                        voteButton.setImageResource(R.drawable.likefilled);
                        voteCount.setTextColor(Color.argb(255, 255, 255, 255));
                        voteCount.setText((votes + 1) + "");
                        votedIds.add(items.get(getAdapterPosition()).get("idVotes").toString());
                        ((Playlist) context).updateVotes(1, ids.get(getAdapterPosition()));
                    }
                    // Saves the whole list after every click, so the liked state survives a
                    // restart.
                    uiHelper.saveStringSet("votesList", votedIds, context);

                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button label doubles as the play/stop state, so it is compared against
                    // the localized STOP text.
                    String stopString = uiHelper.localize("PARAR", "STOP", "PARAR", context);
                    if (playButton.getText().equals(stopString)) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                        }
                        playButton.setText(uiHelper.localize("ESCUCHAR", "PLAY", "ESCUTAR", context));
                        uiHelper.styleButtonWithColor(playButton, 76, 218, 100);
                        playButton.setTextColor(Color.argb(255, 76, 218, 100));
                    } else {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // notifyItemChanged only schedules a rebind; by the time it runs,
                        // playingId already holds the new id, so the old row draws as PLAY.
                        if (!playingId.equals(ids.get(getAdapterPosition()))) {
                            // refresh the row of the previously playing track
                            PlaylistAdapter.this.notifyItemChanged(ids.indexOf(playingId));
                        }
                        Uri url = Uri.parse(items.get(getAdapterPosition()).get("previewUrl").toString());
                        playingId = ids.get(getAdapterPosition());
                        // If setDataSource throws, the stack trace is printed and the listeners
                        // below are still set on the reset player.
                        try {
                            // MediaPlayer accepts setDataSource only in Idle state, so a playing
                            // preview is stopped, and the player is reset from any state, preparing
                            // or failed ones included.
                            if(mediaPlayer.isPlaying()){
                               mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(context, url); // Go to Initialized state
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.prepareAsync(); // Go to Preparing state
                            uiHelper.startLoading(playButton, playProgress, 76, 218, 100);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The listeners are set again on each press, replacing the ones from
                        // earlier presses, so the callbacks update only the button of the row that
                        // pressed play last.
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Runs once preparation ends: the spinner is cleared, the button
                                // switches to a solid STOP style, and start moves the player to
                                // Started.
                                uiHelper.finishLoading(playButton, playProgress, 76, 218, 100);
                                playButton.setText(uiHelper.localize("PARAR", "STOP", "PARAR", context));
                                uiHelper.styleSolidButton(playButton, 76, 218, 100);
                                playButton.setTextColor(Color.argb(255, 255, 255, 255));
                                mediaPlayer.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Stops and resets the player so isPlaying is false; the rebind of
                                // the playing row then draws it back as PLAY.
                                mp.stop();
                                mp.reset();
                                PlaylistAdapter.this.notifyItemChanged(ids.indexOf(playingId));
                            }
                        });
                    }

                }
            });

            spotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPackageInfo throws when the Spotify app is not installed. That exception,
                    // or any failure in startActivity, falls through to the in-app web view, which
                    // loads spotifyUrl with "?nd=1" appended. With the app present, id "abc" opens
                    // the URI "spotify:track:abc".
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        String TAG = "com.spotify.music";
                        packageManager.getPackageInfo(TAG, 0);
                        Intent trackIntent = new Intent(Intent.ACTION_VIEW);
                        trackIntent.setData(Uri.parse("spotify:track:" + items.get(getAdapterPosition()).get("id").toString()));
                        trackIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                        context.startActivity(trackIntent);
                    } catch (Exception e) {
                        Intent web = new Intent(context, WebController.class);
                        web.putExtra("url", items.get(getAdapterPosition()).get("spotifyUrl").toString()+"?nd=1");
                        context.startActivity(web);
                    }
                }
            });
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, and attachToRoot is false because RecyclerView
        // attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.playlist_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.trackText.setText(items.get(position).get("track").toString());
        viewHolder.artistText.setText(items.get(position).get("artist").toString());


        // The optional colour map holds fractions from 0 to 1, which are scaled to 0–255; for
        // example, red 0.5 gives Math.round(127.5) = 128. The alpha of 242 keeps the colour
        // slightly translucent.
        if(items.get(position).get("color") != null){
            HashMap color = (HashMap) items.get(position).get("color");
            int r = Math.round(Float.parseFloat(color.get("red").toString()) * 255);
            int g = Math.round(Float.parseFloat(color.get("green").toString()) * 255);
            int b = Math.round(Float.parseFloat(color.get("blue").toString()) * 255);
            viewHolder.imageView.setBackgroundColor(Color.argb(242, r, g, b));
        }

        // A recycled holder may still have a load running for its previous item; cancelling it and
        // dropping it from images stops an old bitmap from landing in this row.
        if (viewHolder.imageTarget != null) {
            Picasso.get().cancelRequest(viewHolder.imageTarget);
            if (((Playlist) context).images != null) {
                ((Playlist) context).images.remove(viewHolder.imageTarget);
            }
        }
        // Captured so the callback checks the colour field of the item this bind was for, not
        // whatever is at the position later.
        final Map<String, Object> boundItem = items.get(position);
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLog.debug(logTag, "bitmap loaded");
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                viewHolder.smallImageView.setImageDrawable(bitmapDrawable);
                if(boundItem.get("color") == null){
                    Integer mutedColor = null;
                    Palette palette = Palette.from(bitmap).generate();
                    // Palette is used only when the map had no colour. The fallback 0xFFFFFF has
                    // zero alpha bits, so the background becomes fully transparent when no muted
                    // swatch is found.
                    mutedColor = palette.getMutedColor(0xFFFFFF);
                    viewHolder.imageView.setBackgroundColor(mutedColor);
                }
                // Removing the target once its load ends releases the activity's reference to it.
                if (((Playlist) context).images != null) {
                    ((Playlist) context).images.remove(this);
                }

            }
            @Override
            public void onBitmapFailed(Exception errorDrawable, Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "bitmap failed:" + errorDrawable);
                Resources resources = context.getResources();
                // The placeholder is looked up by name at run time; an OutOfMemoryError while
                // decoding it is logged and the image is left unchanged.
                final int resourceId = resources.getIdentifier("emptyplaylistphoto", "drawable",
                        context.getPackageName());
                try {
                    Drawable zeroStateAlbumPhotoDrawable = resources.getDrawable(resourceId);
                    viewHolder.smallImageView.setImageDrawable(zeroStateAlbumPhotoDrawable);
                } catch (OutOfMemoryError e) {
                    AppLog.debug(logTag, "bitmap failed e:" + e);
                }
                if (((Playlist) context).images != null) {
                    ((Playlist) context).images.remove(this);
                }
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "bitmap onPrepare");
            }
        };

        // the activity keeps a reference to the target until loading ends
        if (((Playlist) context).images != null) {
            ((Playlist) context).images.add(target);
        }
        // Recorded so that the next bind of this holder can cancel this load.
        viewHolder.imageTarget = target;
        Picasso.get()
                .load(items.get(position).get("image").toString())
                .into(target);

        // Holders are recycled, so each bind first resets the button to the PLAY style before
        // deciding whether this row is the one playing.
        viewHolder.playButton.setText(uiHelper.localize("ESCUCHAR", "PLAY", "ESCUTAR", context));
        uiHelper.styleButtonWithColor(viewHolder.playButton, 76, 218, 100);
        viewHolder.playButton.setTextColor(Color.argb(255, 76, 218, 100));
        // Any previewUrl longer than one character counts as a preview; an empty or one-character
        // value hides both the button and its spinner.
        if (items.get(position).get("previewUrl").toString().length() > 1) {
            viewHolder.playButton.setVisibility(View.VISIBLE);
            String stopString = uiHelper.localize("PARAR", "STOP", "PARAR", context);
            // Only the row whose id equals playingId, and only while audio is playing, is drawn as
            // STOP.
            if (mediaPlayer.isPlaying() && playingId.equals(ids.get(position))) {
                viewHolder.playButton.setText(stopString);
                uiHelper.styleSolidButton(viewHolder.playButton, 76, 218, 100);
                viewHolder.playButton.setTextColor(Color.argb(255, 255, 255, 255));
            }
        } else {
            viewHolder.playProgress.setVisibility(View.GONE);
            viewHolder.playButton.setVisibility(View.GONE);
        }

        // The activity flag decides, on every bind, whether vote controls are shown at all.
        if (((Playlist)context).votesEnabled) {
            viewHolder.voteCount.setText(items.get(position).get("votes").toString());
            viewHolder.voteButton.setColorFilter(Color.argb(255, 251, 0, 73));
            AppLog.debug(logTag, "votesList: " + votedIds);
            AppLog.debug(logTag, "idVotes: " + items.get(position).get("idVotes").toString());
            AppLog.debug(logTag, "votes: " + Integer.parseInt(items.get(position).get("votes").toString()));
            // Uses the same rule as the click handler: a liked id with a count of 0 is shown as
            // not liked.
            if (votedIds.contains(items.get(position).get("idVotes").toString())
                    && Integer.parseInt(items.get(position).get("votes").toString()) > 0) {
                viewHolder.voteButton.setImageResource(R.drawable.likefilled);
                viewHolder.voteCount.setTextColor(Color.argb(255, 255, 255, 255));
            } else {
                viewHolder.voteButton.setImageResource(R.drawable.like);
                viewHolder.voteCount.setTextColor(Color.argb(255, 251, 0, 73));
         }
            viewHolder.voteButton.setVisibility(View.VISIBLE);
            viewHolder.voteCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.voteButton.setVisibility(View.GONE);
            viewHolder.voteCount.setVisibility(View.GONE);
        }

        // Fonts and the row background are applied on every bind, so recycled rows always get the
        // same styling.
        uiHelper.applyFont(viewHolder.trackText, "regular", context);
        uiHelper.applyFont(viewHolder.artistText, "demi", context);
        uiHelper.applyFont(viewHolder.voteCount, "demi", context);
        uiHelper.applyFont(viewHolder.playButton, "bold", context);
        uiHelper.setLayoutColor(viewHolder.itemLayout, 255, 255, 255);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts items only; ids is expected to have the same length, because clicks and binds
        // index both lists with the same position.
        return items.size();
    }
}
