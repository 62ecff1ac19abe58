// Stand-in for Google Maps (a map renderer, not served here): a framework fragment whose view is
// a plain map surface holding the markers' pins; getMapAsync calls back once the map is ready.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext()) {
            private float lastX, lastY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    map.drag(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (changed) map.placeAll();
            }
        };
        surface.setBackgroundColor(Color.rgb(214, 230, 206));
        map = new GoogleMap(surface);
        return surface;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // This passes the map field as it is when the post runs, which is null if onCreateView has
        // not yet run, whereas Google Maps waits until the map exists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
