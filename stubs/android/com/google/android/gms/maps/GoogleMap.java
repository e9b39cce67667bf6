// Stand-in for the Maps API's GoogleMap, which no registry serves: keeps the markers added and
// the camera given, and has its MapView redraw them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapView mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void setMapType(int type) {
        // The placeholder draws every map type the same way.
    }

    /**
     * Never asks for a location permission; the Maps API throws SecurityException when none is
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // The stand-in knows no location of its own, so there is no such layer to show.
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /**
     * The stand-in jumps straight to the new camera position.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.mTarget, update.mZoom);
    }

    void moveTo(LatLng target, float zoom) {
        mTarget = target;
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mView.invalidate();
    }

    void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    List<Marker> markers() {
        return mMarkers;
    }

    LatLng target() {
        return mTarget;
    }

    float zoom() {
        return mZoom;
    }
}
