// Stand-in for Google Play services' GoogleMap: it keeps the camera, the markers and the listeners, and
// draws nothing. clickMarker and clickInfoWindow are the user's taps, for the host that runs the app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;
    private OnInfoWindowClickListener infoWindowListener;

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowListener = listener;
    }

    /**
     * Never throws here, unlike GoogleMap, which throws SecurityException without the location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // nothing is drawn, so there is no location dot to show
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public void clickMarker(Marker marker) {
        if (markerListener != null) {
            // The result is ignored, so returning false brings no camera move or info window,
            // unlike GoogleMap's default.
            markerListener.onMarkerClick(marker);
        }
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowListener != null) {
            infoWindowListener.onInfoWindowClick(marker);
        }
    }
}
