// Stand-in for Google Maps (a map renderer, not served here): a marker on the map, shown as a pin
// view whose content description is its title and snippet.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    private final LatLng position;
    private final ImageView view;

    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.position;
        this.view = view;
        view.setContentDescription(options.title + "\n" + options.snippet);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setImageBitmap(icon.bitmap);
    }
}
