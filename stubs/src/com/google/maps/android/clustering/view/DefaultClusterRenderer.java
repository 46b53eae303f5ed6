// Stand-in for the maps utility library's DefaultClusterRenderer: a group for which shouldRenderAsCluster
// is true becomes one marker; otherwise each item becomes a marker made through
// onBeforeClusterItemRendered. Each render takes the markers of the one before off the map.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> items = new HashMap<Marker, T>();

    /**
     * Context and clusterManager are ignored.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 3;
    }

    /**
     * Draws synchronously with no animation and takes a single group, where the library's renderer
     * animates a set of clusters.
     */
    public void render(Cluster<T> cluster) {
        for (Marker marker : clusters.keySet()) {
            marker.remove();
        }
        for (Marker marker : items.keySet()) {
            marker.remove();
        }
        clusters.clear();
        items.clear();
        if (cluster.getSize() == 0) {
            return;
        }
        if (shouldRenderAsCluster(cluster)) {
            // The cluster marker gets the count as its title and no icon, while the library's
            // renderer draws a count icon through onBeforeClusterRendered.
            MarkerOptions options = new MarkerOptions().position(cluster.getPosition()).title("" + cluster.getSize());
            clusters.put(map.addMarker(options), cluster);
            return;
        }
        for (T item : cluster.getItems()) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            items.put(map.addMarker(options), item);
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
