// Stand-in for the Maps API's MapView, which no registry serves: a plain placeholder map that
// fills its area with one colour and draws each marker as a dot with its title, placed by a
// Web Mercator projection around the camera's target at the camera's zoom.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView";
    // Width in dp of the whole world at zoom 0.
    private static final double WORLD_DP = 256.0;
    private static final int BACKGROUND = Color.rgb(0xE8, 0xE6, 0xDC);

    private final GoogleMap mMap = new GoogleMap(this);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public MapView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mDotPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        mTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        mTextPaint.setTextSize(12 * mDensity);
        setWillNotDraw(false);
    }

    /**
     * Puts back the camera that onSaveInstanceState kept.
     */
    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            mMap.moveTo(new LatLng(state.getDouble("lat"), state.getDouble("lng")), state.getFloat("zoom"));
        }
    }

    // The placeholder has no tiles, threads or caches, so resuming, pausing and low memory need
    // nothing from it.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /**
     * Drops the markers and any map callback not delivered yet.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mMap.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        state.putDouble("lat", mMap.target().latitude);
        state.putDouble("lng", mMap.target().longitude);
        state.putFloat("zoom", mMap.zoom());
        outState.putBundle(STATE_KEY, state);
    }

    /**
     * Hands the map to the callback on the main thread, after the current call returns.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here; the Maps API throws IllegalStateException off the main
        // thread.
        mHandler.post(() -> callback.onMapReady(mMap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        double world = WORLD_DP * mDensity * Math.pow(2, mMap.zoom());
        double centerX = mercatorX(mMap.target()) * world;
        double centerY = mercatorY(mMap.target()) * world;
        float radius = 5 * mDensity;
        for (Marker marker : mMap.markers()) {
            float x = (float) (getWidth() / 2.0 + mercatorX(marker.getPosition()) * world - centerX);
            float y = (float) (getHeight() / 2.0 + mercatorY(marker.getPosition()) * world - centerY);
            canvas.drawCircle(x, y, radius, mDotPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 2 * radius, y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
    }

    // Position across the world from the left edge, 0 to 1.
    private static double mercatorX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    // Position down the world from the top edge, 0 to 1; the poles are cut off as on web maps.
    private static double mercatorY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
