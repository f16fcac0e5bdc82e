// Stand-in for Google Play services' maps: makes camera moves. Spans use the web-mercator scale of
// 256 dp per world width at zoom 0, without the latitude stretch.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(target, now.zoom, now.tilt, now.bearing);
        });
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> {
            CameraPosition now = map.getCameraPosition();
            double degreesPerPixel = map.degreesPerPixel(now.zoom);
            LatLng target = new LatLng(now.target.latitude - yPixel * degreesPerPixel,
                    now.target.longitude + xPixel * degreesPerPixel);
            return new CameraPosition(target, now.zoom, now.tilt, now.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> {
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            // The larger degree span is fitted into the smaller view side, whereas the library
            // fits latitude to height and longitude to width.
            double span = Math.max(latSpan, lonSpan);
            int pixels = Math.max(1, Math.min(width, height) - 2 * padding);
            float zoom = map.getMaxZoomLevel();
            if (span > 0) {
                zoom = (float) Math.min(zoom, Math.log(pixels / (span * map.pixelsPerDegreeAtZoomZero())) / Math.log(2));
            }
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(bounds.getCenter(), Math.max(map.getMinZoomLevel(), zoom), now.tilt, now.bearing);
        });
    }
}
