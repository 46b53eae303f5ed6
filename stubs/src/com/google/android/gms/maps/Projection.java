// Stand-in for Google Play services' Projection: the visible region of a 400 by 600 pixel map, worked out
// from the camera's centre and zoom in the Web Mercator projection (256 pixels for the world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    /**
     * Fixed here, unlike GoogleMap, whose projection follows the map view's actual size and the
     * camera's tilt and bearing.
     */
    private static final double WIDTH = 400, HEIGHT = 600;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double size = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        LatLng southwest = fromPoint(x - WIDTH / 2, y + HEIGHT / 2, size);
        LatLng northeast = fromPoint(x + WIDTH / 2, y - HEIGHT / 2, size);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng fromPoint(double x, double y, double size) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, x / size * 360 - 180);
    }
}
