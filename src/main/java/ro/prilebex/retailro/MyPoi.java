/*
 * Turns a stored location into an item that the map's cluster manager can place, copying its
 * coordinates, name, marker icon URL and id once, at construction.
 */
package ro.prilebex.retailro;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import ro.prilebex.retailroSqlModel.locations;

/**
 * Model pentru Locatie pe harta
 */
public class MyPoi implements ClusterItem {

    public final String title;
    public final String urlIcon;
    /**
     * Passed to ViewShop as "item_id" when this marker's info window is tapped.
     */
    public final Integer shopId;
    private final LatLng mPosition;



    public MyPoi(locations location) {
        mPosition =new LatLng(location.getLat(),location.getLon());
        title = location.getName();
        urlIcon = location.getMarkerUrl();
        shopId = location.getId();
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
