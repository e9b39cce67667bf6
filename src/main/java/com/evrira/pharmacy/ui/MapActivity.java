/*
 * Shows a static list of stores as markers on a map, centring the view on a location passed in the
 * launching intent or on the first store. onCreate checks that a caller has set the list, reads
 * the optional "lat"/"lng" extras and checks Google Play services. Only when the services are
 * available does createMap build a MapView and request the map asynchronously, and onMapReady then
 * adds the markers and moves the camera. Each lifecycle callback afterwards is forwarded to that
 * MapView.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.liberty_client.R;
import com.evrira.pharmacy.model.StoreInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapActivity extends ClientActivity implements OnMapReadyCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static list stays null until setStoreList is called, and it starts again as null in
        // a new process.
        if (mStoreList == null) {
            finish();
            return;
        }
        if (mStoreList.size() == 0) {
            finish();
        }

        setContentView(R.layout.map);
        limitLayout(R.id.map_layout);

        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both extras must be present, so the 0 defaults are never used; when present, this point
        // takes priority over the first store for the camera.
        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
            mCurrentLocation = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        }
        TextView tvCaption = (TextView) findViewById(R.id.header_title);
        tvCaption.setText(getResources().getString(R.string.pharmacy_locator));

        // Only SUCCESS creates a map. The other known codes show one of two labels, and any other
        // code leaves the screen with neither a map nor a label.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                createMap(savedInstanceState);
                break;
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                findViewById(R.id.noplayservices_label).setVisibility(View.VISIBLE);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                findViewById(R.id.oldplayservices_label).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The MapView must receive onCreate with the saved state before it is used, and the lifecycle
     * methods below forward to it once mMap is set. Any exception is only logged.
     */
    public void createMap(Bundle savedInstanceState) {
        try {
            mMap = new MapView(this);
            mMap.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mMap.onCreate(savedInstanceState);

            RelativeLayout layoutMapviewLayout = (RelativeLayout) findViewById(R.id.mapview_layout);
            layoutMapviewLayout.addView(mMap);

            // onMapReady is called with the map once it is ready.
            mMap.getMapAsync(this);
        } catch (Exception e) {
            Log.e("MapActivity", e.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A null map is handled like outdated services: the empty view is removed and the update
        // label is shown.
        if (map == null) {
            RelativeLayout layoutMapviewLayout = (RelativeLayout) findViewById(R.id.mapview_layout);
            layoutMapviewLayout.removeView(mMap);
            findViewById(R.id.oldplayservices_label).setVisibility(View.VISIBLE);
            return;
        }

        MapsInitializer.initialize(this);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // This needs the location permission, which MyStoresActivity.showMap requests before it
        // starts this activity.
        map.setMyLocationEnabled(true);

        // Stores without a location get no marker; each marker's title is the store name.
        for (StoreInfo storeInfo : mStoreList) {
            if (storeInfo.location() == null) {
                continue;
            }
            LatLng ltLng = new LatLng(storeInfo.location().getLatitude(), storeInfo.location().getLongitude());

            map.addMarker(new MarkerOptions()
                    .position(ltLng)
                    .title(storeInfo.name())
            );
        }

        // The camera uses zoom 10 on the intent location, or else on the first store. Only the
        // first store is checked, so if it has no location while the second has one, the camera
        // does not move.
        CameraUpdate cu = null;
        if (mCurrentLocation != null) {
            cu = CameraUpdateFactory.newLatLngZoom(mCurrentLocation, 10);
        } else {
            if (!mStoreList.isEmpty()) {
                final StoreInfo storeInfo = mStoreList.get(0);
                if (storeInfo.location() != null) {
                    LatLng latLng = new LatLng(storeInfo.location().getLatitude(), storeInfo.location().getLongitude());
                    cu = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                }
            }
        }

        if (cu != null) {
            map.animateCamera(cu);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mMap stays null when Play services were unavailable, so each forwarder checks for null.
        if (mMap != null) {
            mMap.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMap != null) {
            mMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The map is destroyed before the activity's own teardown.
        if(mMap != null) {
            mMap.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMap != null) {
            mMap.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMap != null) {
            mMap.onLowMemory();
        }
    }

    /**
     * Must be called before starting this activity; the caller's list object is kept as is and
     * shared by every instance.
     */
    public static void setStoreList(ArrayList<StoreInfo> mStoreList) {
        MapActivity.mStoreList = mStoreList;
    }

    public static ArrayList<StoreInfo> getStoreList() {
        return mStoreList;
    }

    private MapView mMap = null;
    private LatLng mCurrentLocation = null;
    private static ArrayList<StoreInfo> mStoreList = null;
}
