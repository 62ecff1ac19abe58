// Stand-in for Google Maps (a map renderer, not served here): a marker on the map, shown as a pin
// view whose content description is its title and snippet.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final ImageView view;

    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.view = view;
        view.setContentDescription(title + "\n" + snippet);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setImageBitmap(icon.bitmap);
    }
}
