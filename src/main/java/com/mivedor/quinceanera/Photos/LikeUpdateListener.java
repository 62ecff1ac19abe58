package com.mivedor.quinceanera.Photos;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * After the likes write succeeds, rereads that photo using eventNumber and albumNumber as they are
 * at that moment, not when the write was sent.
 */
class LikeUpdateListener implements OnSuccessListener<Void> {

    final Photos photos;
    final String photoId;

    LikeUpdateListener(Photos activity, String photoId) {
        this.photos = activity;
        this.photoId = photoId;
    }

    @Override
    public void onSuccess(Void aVoid) {
        photos.firestore.a("events")
                .E("event" + photos.eventNumber)
                .f("photos")
                .E("album" + photos.albumNumber)
                .f("photos")
                .E(photoId)
                .i()
                .d(new LikeRefreshListener(LikeUpdateListener.this));
    }

}
