// Stand-in for the Maps API's OnMapReadyCallback, which no registry serves: told when a MapView's
// map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
