// Stand-in for the maps clustering utility: a group of items shown as one mark.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();
}
