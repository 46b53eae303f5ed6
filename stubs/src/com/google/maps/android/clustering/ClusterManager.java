// Stand-in for the maps utility library's ClusterManager: cluster() hands all its items, as one group, to
// the renderer, and a tap on a marker reaches the listener of the cluster or item the marker shows.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    /**
     * Context and map are ignored and no default renderer is made, so setRenderer must come before
     * cluster; the library's manager builds its own renderer.
     */
    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    /**
     * Renders every item as one group, at once and on the calling thread, where the library's
     * manager groups items by distance at the current zoom on a background task.
     */
    public void cluster() {
        renderer.render(new Cluster<T>(items));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getClusterItem(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
