// Stand-in for Google Play services' Marker: a marker on the GoogleMap stand-in, made from its options.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Reads its title from the public options and has no setters, unlike the library's Marker.
 */
public final class Marker {
    private final List<Marker> map;
    public final MarkerOptions options;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        map.remove(this);
    }
}
