/*
 * Fills the Photos activity's feed with one card per photo, showing its date, description, like
 * count and image. The photos list and photoIds list are parallel by index, and the context must
 * be a Photos activity, since binding and clicks cast it to read likesEnabled, allPhotosLoaded and
 * picassoTargets. The like button flips the row between liked and not liked and stores the liked
 * ids under "photoLikesList". It also writes the new count into the row's map and reports the +1
 * or -1 to the activity's updateLikes. Tapping an image asks the activity to open its gallery at
 * that index.
 */
package com.mivedor.quinceanera.Photos;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index i in photoIds names the photo at index i in photos; likedPhotoIds is the device's own
     * set of liked photo ids, read once from "photoLikesList" at construction.
     */
    List<String> photoIds, likedPhotoIds;
    Context context;
    private List <Map<String, Object>> photos = null;
    UiHelper helper;

    public PhotosAdapter(Context context, List <Map<String, Object>> photos, List<String> photoIds) {
        helper = new UiHelper();
        this.likedPhotoIds = helper.getStringList("photoLikesList", context);
        this.context = context;
        this.photos = photos;
        this.photoIds = photoIds;
        LayoutInflater.from(context);
    }

    public void replacePhotosWithRange(List <Map<String, Object>> photos, List<String> photoIds){
        // The activity appends each page to the list this adapter already holds, so the old size
        // can't be read here any more: every row is bound again.
        this.photos = photos;
        this.photoIds = photoIds;
        notifyDataSetChanged();
    }

    public void replacePhotos(List <Map<String, Object>> photos, List<String> photoIds){
        this.photos = photos;
        this.photoIds = photoIds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The && conditions group before ||, so the test reads: position % 3 == 0, or (all loaded
        // and last row and (position + 1) % 3 != 0). With 5 photos all loaded, positions 0 and 3
        // match by the first test and position 4 matches by the second, since 5 % 3 = 2. With 6
        // photos, the last row is position 5, and 6 % 3 = 0, so it returns 1.
        if(position % 3 == 0 || ((Photos)context).allPhotosLoaded && position == photos.size() - 1 && (position + 1) % 3 != 0){
            //Every third item, or the last item once all photos are loaded
            return 2;
        }
        else {
            return 1;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        final PhotosAdapter.PhotoViewHolder holder = (PhotosAdapter.PhotoViewHolder) h;

        Calendar calendar = Calendar.getInstance();
        // The "date" value must be a Firestore Timestamp; its seconds times 1000 give milliseconds
        // for the Calendar. The text is the day number then the full month name in the device's
        // configured locale and default time zone, upper-cased.
        long time = ((Timestamp) photos.get(position).get("date")).getSeconds()*1000L;
        calendar.setTimeInMillis(time);

        SimpleDateFormat df = new SimpleDateFormat("d MMMM", context.getResources().getConfiguration().locale);
        df.setTimeZone(TimeZone.getDefault());
        String date = df.format(calendar.getTime());
        holder.dateText.setText(date.toUpperCase());
        holder.descriptionText.setText(photos.get(position).get("description").toString());

        if(((Photos) context).likesEnabled) {
            holder.likeCountText.setText(photos.get(position).get("likes").toString());

            // A photo counts as liked only if its id is in the local set and its stored count is
            // above zero, so a local entry on a photo with 0 likes shows as not liked. Liked rows
            // get white text and the filled icon, the rest pink-red text and the outline icon.
            if (likedPhotoIds.contains(photoIds.get(position)) && Integer.parseInt(photos.get(position).get("likes").toString()) > 0) {
                //Liked
                holder.likeCountText.setTextColor(Color.argb(255, 255, 255, 255));
                holder.likeButton.setImageResource(R.drawable.likefilled);
            } else {
                holder.likeCountText.setTextColor(Color.argb(255, 251, 0, 73));
                holder.likeButton.setImageResource(R.drawable.like);
            }
        }
        else{
            // With likes turned off in the activity, the whole like area is hidden and the count
            // and icon are not set.
            holder.likeLayout.setVisibility(View.GONE);
        }
        helper.loadImageWithFallback(photos.get(position).get("image").toString(), "emptyfullscreenphoto",
                holder.photoImage, ((Photos)context).picassoTargets, false, context);

        helper.applyFont(holder.dateText, "bold", context);
        helper.applyFont(holder.descriptionText, "regular", context);
        helper.applyFont(holder.likeCountText, "demi", context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photos_item, parent, false);
        return new PhotoViewHolder(v);
    }

    //this class represent a single item
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView photoImage;
        TextView dateText, descriptionText, likeCountText;
        RelativeLayout likeLayout;
        ImageButton likeButton;

        public PhotoViewHolder(View v){
            super(v);

            photoImage = v.findViewById(R.id.photo);
            dateText = v.findViewById(R.id.date);
            descriptionText = v.findViewById(R.id.description);
            likeLayout = v.findViewById(R.id.likeLayout);
            likeButton = v.findViewById(R.id.likeButton);
            likeCountText = v.findViewById(R.id.likeTitle);

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While a layout change is pending the holder has no position, and indexing
                    // photoIds or photos with NO_POSITION (-1) would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    String photoId = photoIds.get(getAdapterPosition());
                    int newLikes = 0;
                    int likeNote = 1;

                    // Uses the same test as onBindViewHolder so the toggle matches what the row
                    // shows. Example: a liked photo with "likes" of 3 becomes 2 with likeNote -1;
                    // an unliked photo with 3 becomes 4 with likeNote 1.
                    if(likedPhotoIds.contains(photoIds.get(getAdapterPosition())) && Integer.parseInt(photos.get(getAdapterPosition()).get("likes").toString()) > 0){
                        //Liked, turn off
                        likedPhotoIds.remove(photoId);

                        newLikes = Integer.parseInt(photos.get(getAdapterPosition()).get("likes").toString())-1;
                        likeNote = -1;

                        //Set view to no like mode

                        likeButton.setImageResource(R.drawable.like);
                        likeCountText.setTextColor(Color.argb(255, 251, 0, 73));


                    }
                    else{
                        //Not liked, turn on
                        likedPhotoIds.add(photoId);
                        newLikes = Integer.parseInt(photos.get(getAdapterPosition()).get("likes").toString())+1;

                        //Set view to like mode
                        likeButton.setImageResource(R.drawable.likefilled);
                        likeCountText.setTextColor(Color.argb(255, 255, 255, 255));

                    }

                    // The count and icon change at once from this local calculation. The liked set
                    // is then saved under the same key the constructor reads, so the state
                    // outlives the activity.
                    likeCountText.setText(String.valueOf(newLikes));

                    //Save in cache
                    helper.saveStringSet("photoLikesList", likedPhotoIds, context);

                    // Rows must be HashMaps or this cast throws. The map is changed in place and
                    // written into both the adapter's list and the activity's photos list at the
                    // same index, so a later bind shows the new count.
                    HashMap<String, Object> photo = (HashMap)photos.get(getAdapterPosition());
                    photo.put("likes", newLikes);

                    //Update the photo
                    photos.set(getAdapterPosition(), photo);

                    ((Photos)context).photos.set(getAdapterPosition(), photo);

                    ((Photos) context).updateLikes(likeNote, photoId);
                }
            });

            // Opens the full-screen gallery at the tapped row's index.
            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((Photos)context).openGallery(getAdapterPosition());
                }
            });

        }

    }

}
