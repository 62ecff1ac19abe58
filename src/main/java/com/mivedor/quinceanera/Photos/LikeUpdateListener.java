package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * After the likes write succeeds, rereads that photo using eventNumber and albumNumber as they are
 * at that moment, not when the write was sent. Serves Photos (photos) and PhotosGallery (gallery):
 * the field of the other screen stays null.
 */
class LikeUpdateListener implements OnSuccessListener<Void> {

    final Photos photos;
    final PhotosGallery gallery;
    final String photoId;

    LikeUpdateListener(Photos activity, String photoId) {
        this.photos = activity;
        this.gallery = null;
        this.photoId = photoId;
    }

    LikeUpdateListener(PhotosGallery photosGallery, String photoId) {
        this.photos = null;
        this.gallery = photosGallery;
        this.photoId = photoId;
    }

    @Override
    public void onSuccess(Void aVoid) {
        if (gallery != null) {
            // Reload the updated photo document
            gallery.firestore.collection("events")
                    .document("event"+gallery.eventNumber).collection("photos")
                    .document("album" + gallery.albumNumber).collection("photos")
                    .document(photoId).get()
                    .addOnCompleteListener(new LikeUpdateCompleteListener(this));
            return;
        }
        photos.firestore.collection("events")
                .document("event" + photos.eventNumber)
                .collection("photos")
                .document("album" + photos.albumNumber)
                .collection("photos")
                .document(photoId)
                .get()
                .addOnCompleteListener(new LikeRefreshListener(LikeUpdateListener.this));
    }

}
