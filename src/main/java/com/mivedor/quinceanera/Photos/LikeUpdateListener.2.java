package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Runs after a like increment succeeds. It reads the photo document again so the cached map holds
 * the count as stored on the server.
 */
class LikeUpdateListener implements OnSuccessListener<Void> {
    final PhotosGallery gallery;
    final String photoId;

    LikeUpdateListener(PhotosGallery photosGallery, String photoId) {
        this.gallery = photosGallery;
        this.photoId = photoId;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // Reload the updated photo document
        gallery.firestore.a("events")
                .E("event"+gallery.eventNumber).f("photos")
                .E("album" + gallery.albumNumber).f("photos")
                .E(photoId).i()
                .addOnCompleteListener(new LikeUpdateCompleteListener(this));
    }
}
