/*
 * Runs MainActivity end to end against the stub server. It covers the permission request, the list
 * for a simulated position, the categories and retailers cached in the database, and navigation
 * from a row and from the menu.
 */
package ro.prilebex.retailro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.retailers;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheCataloguesNearThePositionAndStoresCategoriesAndRetailers() throws Exception {
        ApiServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not grant location by default, so the activity asks, with fine location
        // first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer the request itself, so the test grants it and then delivers
        // the result that calls loadIssues.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Cluj: Kaufland's shop there is nearer than Mega Image's
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.7790);
        here.setLongitude(23.6180);
        // simulateLocation passes the position to the listener that loadIssues registered.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final ListView list = (ListView) main.findViewById(R.id.list);
        assertTrue(ApiServer.waitFor(() -> list.getAdapter().getCount() == 3));
        // Rows keep the server's order, with the nearer shop's catalogue first.
        String[] expected = {"Kaufland: Craciun", "Mega Image: oferta saptamanii", "Mega Image: Revelion"};
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.firstLine);
            assertEquals(expected[i], row.getText().toString());
        }

        final DatabaseHelper db = new DatabaseHelper(main);
        // The cache requests finish independently of the list, so they get their own wait.
        assertTrue(ApiServer.waitFor(() -> db.getAllCategories().size() == 3 && db.getAllRetailers().size() == 4));
        // Categories are stored in the server's order, with Electronice third.
        assertEquals("Electronice", db.getAllCategories().get(2).getName());
        List<retailers> stored = db.getAllRetailers();
        // categories_ids is stored as its JSON text.
        assertEquals("[1,2]", stored.get(1).getCategory_ids());
        assertEquals(Integer.valueOf(0), stored.get(3).getPaying());

        // Row 0 is the first expected catalogue, whose issue id is 12.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueView.class.getName(), opened.getComponent().getClassName());
        assertEquals(12, opened.getIntExtra("issue_id", 0));

        // No inflated menu is needed, because RoboMenuItem carries only its id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
