/*
 * Shows photos one per page as zoomable images for the PhotosGallery activity. For each position
 * the adapter reads the map's "image" value and loads it into a PhotoView through UiHelper. It
 * passes the activity's picassoTargets and the fallback "emptyfullscreenphoto" with each load.
 * Taps on the photo or beside it call the activity's toggleControls, so the context given to the
 * constructor must be a PhotosGallery or binding and tapping throw ClassCastException.
 */
package com.mivedor.quinceanera.Photos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class PhotoGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Each map needs an "image" value; getItemCount reads this list's size, so it must not be null
     * once the adapter is attached to a RecyclerView.
     */
    private List <Map<String, Object>> photos = null;
    UiHelper helper;

    public PhotoGalleryAdapter(Context context, List <Map<String, Object>> photos, List<String> photoIds) {
        helper = new UiHelper();
        helper.getStringList("photoLikesList", context);
        this.context = context;
        this.photos = photos;
        LayoutInflater.from(context);
    }

    public void replacePhotosWithRange(List <Map<String, Object>> photos, List<String> photoIds){
        // The gallery appends each batch to the list this adapter already holds, so the old size
        // can't be read here any more: every page is bound again.
        this.photos = photos;
        notifyDataSetChanged();
    }

    /**
     * The list itself is not changed here: RecyclerView expects getItemCount to already be one
     * smaller when it is told an item was removed.
     */
    public void refreshPhoto(int position){
        notifyItemRemoved(position);
    }

    public void replacePhotos(List <Map<String, Object>> photos, List<String> photoIds){
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Only one kind of holder is ever created in onCreateViewHolder, so this cast always
        // matches.
        final PhotoGalleryAdapter.PhotoZoomViewHolder holder = (PhotoGalleryAdapter.PhotoZoomViewHolder) h;

        // Set on every bind because a recycled holder keeps its PhotoView; this caps pinch zoom at
        // 2x.
        holder.photoView.setMaximumScale(2f);

        helper.loadImageWithFallback(photos.get(position).get("image").toString(), "emptyfullscreenphoto",
                holder.photoView, ((PhotosGallery)context).picassoTargets, false, context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photos_gallery_item, parent, false);
        return new PhotoZoomViewHolder(v);
    }

    //this class represent a single item
    public class PhotoZoomViewHolder extends RecyclerView.ViewHolder {

        PhotoView photoView;

        public PhotoZoomViewHolder(View v){
            super(v);

            photoView = v.findViewById(R.id.photo);
            // Both listeners call toggleControls, so a tap anywhere on the page, on the image or
            // in the space around it, shows or hides the activity's controls.
            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    ((PhotosGallery)context).toggleControls();
                }
            });

            photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                @Override
                public void onOutsidePhotoTap(ImageView imageView) {
                    ((PhotosGallery)context).toggleControls();
                }
            });

        }

    }

}
