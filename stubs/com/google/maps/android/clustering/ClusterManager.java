// Stand-in for the maps clustering utility that belongs to the stand-in map renderer: items are
// grouped on a grid of 100 dp cells at the map's current zoom. A lone item becomes a marker handed
// to the renderer's onClusterItemRendered; a group becomes a title-less marker at its centre, after
// onBeforeClusterRendered.
package com.google.maps.android.clustering;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups items synchronously on each cluster() call, after removing the old markers, into
 * latitude/longitude cells of 360·100/(256·2^zoom) degrees, about 140.6 at zoom 0, and turns any
 * group of two or more into one marker at the group's average position. The library instead
 * clusters in the background, keeps small groups as separate markers, and animates unless
 * setAnimation(false) is called.
 */
public class ClusterManager<T extends ClusterItem> {
    private static final float CELL_DP = 100f;

    private final Context context;
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final List<Marker> rendered = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }
    public void setAnimation(boolean animate) {}
    public void addItem(T item) { items.add(item); }
    public void addItems(Collection<T> newItems) { items.addAll(newItems); }
    public void clearItems() { items.clear(); }

    public void cluster() {
        for (Marker marker : rendered) marker.remove();
        rendered.clear();
        float density = context.getResources().getDisplayMetrics().density;
        double cell = 360.0 * CELL_DP * density / (256 * density * Math.pow(2, map.getCameraPosition().zoom));
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            String key = Math.floor(p.latitude / cell) + ":" + Math.floor(p.longitude / cell);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        for (List<T> group : groups.values()) {
            if (group.size() == 1) {
                T item = group.get(0);
                Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition())
                        .title(item.getTitle()).snippet(item.getSnippet()));
                rendered.add(marker);
                if (renderer != null) renderer.onClusterItemRendered(item, marker);
            } else {
                StaticCluster<T> cluster = new StaticCluster<>(group);
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                if (renderer != null) renderer.onBeforeClusterRendered(cluster, options);
                rendered.add(map.addMarker(options));
            }
        }
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;

        StaticCluster(List<T> items) { this.items = items; }

        @Override public LatLng getPosition() {
            double lat = 0, lon = 0;
            for (T item : items) { lat += item.getPosition().latitude; lon += item.getPosition().longitude; }
            return new LatLng(lat / items.size(), lon / items.size());
        }
    }
}
