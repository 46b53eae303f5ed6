// Stand-in for the maps utility library's Cluster: a group of items, placed at their mean position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class with a public constructor here, where the library's Cluster is an interface.
 */
public class Cluster<T extends ClusterItem> {
    private final List<T> items;

    public Cluster(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public LatLng getPosition() {
        double latitude = 0, longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude / items.size();
            longitude += item.getPosition().longitude / items.size();
        }
        return new LatLng(latitude, longitude);
    }
}
