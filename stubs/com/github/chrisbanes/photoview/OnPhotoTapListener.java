// Stand-in for chrisbanes' PhotoView (not served here): a tap on the photo, at a fraction of it.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
