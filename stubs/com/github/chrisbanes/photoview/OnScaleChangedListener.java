// Stand-in for chrisbanes' PhotoView (not served here): told of each zoom change.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
