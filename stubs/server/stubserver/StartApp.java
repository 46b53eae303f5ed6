// The app's start under Robolectric, the host that runs it here (mvn -Pstart test; not part of the test run):
// it runs the stand-in API server, gives the device a position, launches MainActivity and prints what its
// list shows.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.prilebex.retailro.MainActivity;
import ro.prilebex.retailro.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(System.getProperty("latitude", "44.4268")));
        here.setLongitude(Double.parseDouble(System.getProperty("longitude", "26.1025")));
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final ListView list = (ListView) main.findViewById(R.id.list);
        ApiServer.waitFor(() -> list.getAdapter().getCount() > 0);
        System.out.println("RetailRo, catalogues near " + here.getLatitude() + "," + here.getLongitude() + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.firstLine);
            System.out.println("  " + row.getText());
        }
    }
}
