/*
 * Checks the shops map against the stub server. It covers the category spinner, clustered and
 * per-shop markers, the posted position and excluded ids, the camera fit and opening a shop. It
 * also covers a failed locations request, leaving the activity early, and never finding a
 * position. The last test calls GPSLocationListener directly to pin down its rules: it returns
 * false when GPS is off, registers one listener per provider, reports the first position that
 * arrives, and after the timeout reports the newer last-known location, on the main thread.
 */
package ro.prilebex.retailro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.locations;
import ro.prilebex.retailroSqlModel.retailers;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Builds a location with a timestamp; the listener test uses the times to tell which location
     * was reported.
     */
    private static Location at(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void theShopsMapFromHarta() throws Exception {
        ApiServer.start();
        // Granted before MainActivity starts, so it loads without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final DatabaseHelper db = new DatabaseHelper(main);
        // Waits for both caches before opening the map, whose spinner lists the stored categories.
        assertTrue(ApiServer.waitFor(() -> db.getAllCategories().size() == 3 && db.getAllRetailers().size() == 4));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        // The map is started from the intent that the menu produced.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(LocationManager.GPS_PROVIDER, 44.4268, 26.1025, 0));

        final Spinner spinner = (Spinner) map.findViewById(R.id.spinner1);
        // 17 shops come in and are stored; with all shops selected they show as a single marker.
        assertTrue(ApiServer.waitFor(() -> db.getAllLocations().size() == 17 && googleMap.getMarkers().size() == 1));
        // One entry for all shops, plus the three stored categories in stored order.
        assertEquals(4, spinner.getCount());
        assertEquals("Toate Magazinele", spinner.getItemAtPosition(0));
        assertEquals("Electronice", spinner.getItemAtPosition(3));
        Map<String, String> posted = ApiServer.lastForms.get("getLocationsByPosition");
        // The position is sent as Double.toString text.
        assertEquals("44.4268", posted.get("position[latitude]"));
        assertFalse(posted.containsKey("exclude_ids[0]"));
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // The camera is centred on the position's longitude.
        assertEquals(26.1025, (bounds.southwest.longitude + bounds.northeast.longitude) / 2, 1e-9);
        // At zoom z the world is 256·2^z pixels wide for 360 degrees, so a 400-pixel-wide view at
        // zoom 13 spans 400·360/2097152 ≈ 0.0687 degrees.
        assertEquals(400 * 360 / (256 * Math.pow(2, Config.MAP_ZOOM)), bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);

        // all shops: the 13 paying ones in view, more than 10, render as one cluster
        googleMap.clickMarker(googleMap.getMarkers().get(0));
        // The toast gives the cluster's count and names its shops.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("13 magazine \\(include .+\\)"));

        // Alimentare: the 11 shops in view of the retailers that hold it, not more than 20, one marker each
        spinner.setSelection(1);
        // Changing the category sends a new request and redraws the markers.
        assertTrue(ApiServer.waitFor(() -> googleMap.getMarkers().size() == 11));
        posted = ApiServer.lastForms.get("getLocationsByPosition");
        // The second request lists all 17 stored ids as exclude_ids[n] fields.
        assertEquals(17, posted.keySet().stream().filter(key -> key.startsWith("exclude_ids[")).count());
        List<Marker> markers = googleMap.getMarkers();
        for (Marker marker : markers) {
            assertTrue(marker.getTitle().endsWith(".\n Vezi Detalii >>"));
            // Each marker icon is scaled to 100 by 80 pixels.
            assertEquals(100, marker.options.getIcon().bitmap.getWidth());
            assertEquals(80, marker.options.getIcon().bitmap.getHeight());
        }
        Marker shop = markers.get(0);
        // Tapping the info window starts ViewShop with the shop's id in "item_id".
        googleMap.clickInfoWindow(shop);
        Intent opened = shadowOf(map).getNextStartedActivity();
        ViewShop screen = Robolectric.buildActivity(ViewShop.class, opened).setup().get();
        String name = ((TextView) screen.findViewById(R.id.shopName)).getText().toString();
        // The marker title is the shop name that ViewShop shows plus the details suffix, which
        // ties the marker to that shop.
        assertEquals(name + ".\n Vezi Detalii >>", shop.getTitle());
        assertEquals(db.getLocation(opened.getIntExtra("item_id", 0)).getAddress(),
                ((TextView) screen.findViewById(R.id.shopAddress)).getText().toString());
    }

    /** Opens the map with location allowed. */
    private static ActivityController<MapActivity> openMap() throws Exception {
        // Starts the stub server and grants fine location before the activity is built, so the map
        // does not ask.
        ApiServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MapActivity.class).setup();
    }

    @Test
    public void aFailedAnswerShowsTheStoredShopsAndALateOneIsDropped() throws Exception {
        // Seeds one paying retailer and one of its shops, so a failed request has a stored shop to
        // fall back on.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        retailers paying = new retailers();
        paying.setId(1);
        paying.setPaying(1);
        db.createRetailer(paying);
        locations stored = new locations();
        stored.setId(101);
        stored.setName("Mega Image Unirii");
        stored.setLat(44.4275);
        stored.setLon(26.103);
        stored.setRetailer_id(1);
        stored.setMarkerUrl("http://www.shopapp.example/img/marker1.png");
        db.createLocation(stored);
        ApiServer.failing.put("getLocationsByPosition", 500);
        try {
            ActivityController<MapActivity> map = openMap();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            final GoogleMap googleMap = ((MapFragment) map.get().getFragmentManager().findFragmentById(R.id.map)).getMap();
            LocationManager lm = (LocationManager) map.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(at(LocationManager.GPS_PROVIDER, 44.4268, 26.1025, 0));
            // After the 500, the stored shop is drawn as one marker and the loading dialog is
            // hidden.
            assertTrue(ApiServer.waitFor(() -> googleMap.getMarkers().size() == 1 && dialog.getWindow().getDecorView().getVisibility() == View.GONE));
        } finally {
            ApiServer.failing.clear();
        }

        // the user leaves the map as soon as it has asked, before the answer comes
        ActivityController<MapActivity> left = openMap();
        LocationManager lm = (LocationManager) left.get().getSystemService(Context.LOCATION_SERVICE);
        // Removed so that the wait below sees only this activity's request.
        ApiServer.lastForms.remove("getLocationsByPosition");
        shadowOf(lm).simulateLocation(at(LocationManager.GPS_PROVIDER, 44.4268, 26.1025, 0));
        // Runs the location callback, so the request is sent before the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        left.pause().stop().destroy();
        // Once the server has received the request, its answer is on the way.
        assertTrue(ApiServer.waitFor(() -> ApiServer.lastForms.containsKey("getLocationsByPosition")));
        Thread.sleep(500);
        // Delivers the answer to the destroyed activity; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withNoPositionAtAllTheMapStopsLoading() throws Exception {
        openMap();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // no fix and no last-known location: the 20 s fallback reports none
        BooleanSupplier stopped = () -> dialog.getWindow().getDecorView().getVisibility() == View.GONE;
        // The second wait runs only if the first returns false, giving the 20 s fallback more
        // time.
        assertTrue(ApiServer.waitFor(stopped) || ApiServer.waitFor(stopped));
    }

    @Test
    public void gpsListenerTakesTheFirstFixOrTheNewerLastKnown() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final Location[] got = new Location[1];
        final boolean[] onMainThread = new boolean[1];
        GPSLocationListener.LocationResult result = new GPSLocationListener.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                got[0] = location;
                onMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        };
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, getLocation returns false at once.
        assertFalse(new GPSLocationListener().getLocation(RuntimeEnvironment.getApplication(), result));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GPSLocationListener listener = new GPSLocationListener();
        assertTrue(listener.getLocation(RuntimeEnvironment.getApplication(), result));
        // One update listener for each enabled provider.
        assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
        // no fix within 20 s: the newer of the last-known locations, or null
        listener.new GetLastLocation().run();
        // With no last-known locations at all, the result is null.
        assertNull(got[0]);
        // GPS at time 2000 is newer than network at 1000, so the GPS location is reported.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 44.5, 26.2, 2000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 44.4, 26.1, 1000));
        // as the Timer runs it, on a thread of its own: the answer comes on the main thread
        Thread timer = new Thread(listener.new GetLastLocation());
        timer.start();
        timer.join();
        // Runs the delivery that the timer thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, got[0].getTime());
        assertTrue(onMainThread[0]);

        // the first fix, here from the network, wins and both listeners go
        assertTrue(new GPSLocationListener().getLocation(RuntimeEnvironment.getApplication(), result));
        // A network position at time 3000 comes first and is reported.
        shadowOf(lm).simulateLocation(at(LocationManager.NETWORK_PROVIDER, 44.4, 26.1, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, got[0].getTime());
        // Reporting it removes the listeners for both providers.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
