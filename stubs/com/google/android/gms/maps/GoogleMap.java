// Stand-in for Google Play services' GoogleMap (a map renderer on a phone, not here). It keeps the
// camera, markers, listeners and padding; camera updates apply at once, then the callback's onFinish
// and the camera-idle listener run. The visible region follows camera, zoom and the view's size.
// An info window is the view that the app's InfoWindowAdapter returns, shown in the MapView; a tap
// on it calls the info-window click listener. With my-location on, a button in the MapView calls
// the my-location button listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float maxZoomPreference = MAX_ZOOM;
    private final int[] padding = new int[4];
    private MapStyleOptions style;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private boolean myLocationEnabled;
    private Button myLocationButton;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public float getMaxZoomLevel() { return maxZoomPreference; }
    public float getMinZoomLevel() { return MIN_ZOOM; }
    public void setMaxZoomPreference(float zoom) { maxZoomPreference = Math.min(MAX_ZOOM, zoom); }
    /** The markers on the map now, for a look at what it shows. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always reports success; the library returns false when the style cannot be parsed.
        return true;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener l) { infoWindowLongClickListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.move.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoomPreference, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // onCancel is never called here, since nothing can cut the move short; the library calls
        // it when a later move or gesture interrupts the animation.
        if (callback != null) callback.onFinish();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double perPixel = degreesPerPixel(camera.zoom);
        // Only top and bottom padding narrow the region here; left and right padding are ignored,
        // while the library takes all four sides off the visible region.
        double halfLat = (height - padding[1] - padding[3]) / 2.0 * perPixel;
        double halfLon = width / 2.0 * perPixel;
        LatLng t = camera.target;
        return new Projection(new LatLngBounds(
                new LatLng(Math.max(-85, t.latitude - halfLat), t.longitude - halfLon),
                new LatLng(Math.min(85, t.latitude + halfLat), t.longitude + halfLon)));
    }

    double pixelsPerDegreeAtZoomZero() {
        return 256 * view.getResources().getDisplayMetrics().density / 360.0;
    }

    double degreesPerPixel(float zoom) {
        return 1 / (pixelsPerDegreeAtZoomZero() * Math.pow(2, zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) hideInfoWindow();
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, the info window shows. */
    public void performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // Unlike the library, which by default also centres the camera on the marker when the tap
        // is not consumed, the camera stays put here.
        if (!consumed && marker.getTitle() != null) {
            marker.showInfoWindow();
        }
    }

    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            // The fallback shows the title only, while the library's default window shows the
            // snippet too.
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle());
            window = text;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        window.setOnLongClickListener(v -> {
            if (infoWindowLongClickListener != null) infoWindowLongClickListener.onInfoWindowLongClick(marker);
            return infoWindowLongClickListener != null;
        });
        infoWindow = window;
        infoWindowMarker = marker;
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The info window that shows now, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location needs ACCESS_FINE_LOCATION");
        }
        myLocationEnabled = enabled;
        if (enabled && myLocationButton == null) {
            myLocationButton = new Button(view.getContext());
            myLocationButton.setText("Here");
            myLocationButton.setOnClickListener(v -> {
                if (myLocationButtonClickListener != null) myLocationButtonClickListener.onMyLocationButtonClick();
            });
            view.addView(myLocationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (myLocationButton != null) myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** The my-location button while my-location is on, else null. */
    public View getMyLocationButton() {
        return myLocationEnabled ? myLocationButton : null;
    }
}
