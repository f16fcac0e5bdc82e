// Stand-in for Google Play services' maps: the part of the earth the map shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(LatLngBounds bounds) {
        visibleRegion = new VisibleRegion(bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    public static final class VisibleRegion {
        public final LatLngBounds latLngBounds;

        VisibleRegion(LatLngBounds latLngBounds) {
            this.latLngBounds = latLngBounds;
        }
    }
}
