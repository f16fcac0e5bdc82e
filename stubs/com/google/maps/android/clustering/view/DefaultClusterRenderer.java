// Stand-in for the maps clustering utility's renderer: the hooks that the app overrides.
package com.google.maps.android.clustering.view;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/**
 * Empty hooks; unlike the library's renderer, it draws nothing itself.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {}

    public void onClusterItemRendered(T clusterItem, Marker marker) {}

    public void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {}
}
