// Stand-in for Google Maps (a map renderer, not served here): keeps the camera position and the
// markers; each marker is shown as a pin view on the fragment's plain map surface at its place
// (Web Mercator at the camera's zoom), and dragging the surface moves the camera.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final FrameLayout surface;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(FrameLayout surface) {
        this.surface = surface;
    }

    /**
     * The type is kept but never drawn, so the surface stays one plain colour for every type.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This pads only the surface view and the pins stay centred on its full width and height,
     * whereas Google Maps moves the camera's centre into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        surface.setPadding(left, top, right, bottom);
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView pin = new ImageView(surface.getContext());
        Marker marker = new Marker(options, pin);
        markers.put(marker, pin);
        surface.addView(pin);
        place(marker);
        return marker;
    }

    public void clear() {
        for (ImageView pin : markers.values()) surface.removeView(pin);
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        placeAll();
    }

    /**
     * The camera jumps at once with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera by a drag of dx, dy pixels on the surface. */
    void drag(float dx, float dy) {
        double scale = worldSize();
        double x = mercatorX(cameraPosition.target.longitude) * scale - dx;
        double y = mercatorY(cameraPosition.target.latitude) * scale - dy;
        double longitude = x / scale * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale))));
        cameraPosition = new CameraPosition(new LatLng(latitude, longitude), cameraPosition.zoom);
        placeAll();
    }

    void placeAll() {
        for (Marker marker : markers.keySet()) place(marker);
    }

    void place(Marker marker) {
        View pin = markers.get(marker);
        int size = Math.round(40 * surface.getResources().getDisplayMetrics().density);
        pin.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        double scale = worldSize();
        double x = (mercatorX(marker.getPosition().longitude) - mercatorX(cameraPosition.target.longitude)) * scale;
        double y = (mercatorY(marker.getPosition().latitude) - mercatorY(cameraPosition.target.latitude)) * scale;
        pin.setTranslationX((float) (surface.getWidth() / 2.0 + x - size / 2.0));
        pin.setTranslationY((float) (surface.getHeight() / 2.0 + y - size));
    }

    private double worldSize() {
        return 256 * surface.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
