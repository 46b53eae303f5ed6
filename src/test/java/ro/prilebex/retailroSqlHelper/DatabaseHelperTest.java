/*
 * Checks under Robolectric how DatabaseHelper writes and reads locations, retailers and
 * categories, each test creating rows and then asserting on what the get methods return. Together
 * the tests require that id 0 takes a generated key and a repeated id replaces its row, that a
 * location read brings its retailer's fields, that region queries leave out rows lying on the
 * bounds, and that each truncate clears only its own table.
 */
package ro.prilebex.retailroSqlHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ro.prilebex.retailroSqlModel.categories;
import ro.prilebex.retailroSqlModel.locations;
import ro.prilebex.retailroSqlModel.retailers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Fills only id, name, position and retailer id, the fields the assertions below rely on.
     */
    private static locations location(int id, String name, double lat, double lon, int retailerId) {
        locations loc = new locations();
        loc.setId(id);
        loc.setName(name);
        loc.setLat(lat);
        loc.setLon(lon);
        loc.setRetailer_id(retailerId);
        return loc;
    }

    /**
     * JUnit builds a new test instance, and so a new helper, for every test method, and this
     * closes that helper afterwards.
     */
    @After
    public void close() {
        db.close();
    }

    @Test
    public void idZeroLetsSqliteChooseAndRepeatedIdReplaces() {
        long first = db.createLocation(location(0, "A", 1, 1, 0));
        long second = db.createLocation(location(0, "B", 1, 1, 0));
        // The two generated keys must be consecutive, for example 1 then 2.
        assertTrue(first > 0 && second == first + 1);
        db.createLocation(location(7, "old", 1, 1, 0));
        db.createLocation(location(7, "new", 1, 1, 0));
        // Two id-0 rows plus one row for id 7 make 3, so the second write of id 7 replaced the
        // first instead of adding a row.
        assertEquals(3, db.getAllLocations().size());
        assertEquals("new", db.getLocation(7).getName());

        categories cat = new categories();
        cat.setId(3);
        cat.setName("Alimente");
        db.createCategorie(cat);
        cat.setName("Electronice");
        db.createCategorie(cat);
        List<categories> all = db.getAllCategories();
        assertEquals(1, all.size());
        assertEquals("Electronice", all.get(0).getName());
    }

    @Test
    public void locationReadCarriesItsRetailer() {
        retailers ret = new retailers();
        ret.setId(4);
        ret.setName("Mega");
        ret.setPaying(1);
        ret.setCategory_ids("[1,3]");
        db.createRetailer(ret);
        db.createLocation(location(10, "Mega Unirii", 44.42, 26.10, 4));
        // Retailer 99 has no row, to see what a location read gives when its retailer is missing.
        db.createLocation(location(11, "Nobody's", 44.42, 26.10, 99));

        locations read = db.getLocation(10);
        assertEquals(Integer.valueOf(1), read.getPaying());
        assertEquals("[1,3]", read.getRetailer_categories_ids());
        assertEquals(4, read.getRetailer_id());
        // With no retailer row, paying must read as 0, not null.
        assertEquals(Integer.valueOf(0), db.getLocation(11).getPaying());
        // An unknown id gives an object with a null name, not a null result.
        assertNull(db.getLocation(12).getName());
        assertEquals("[1,3]", db.getAllRetailers().get(0).getCategory_ids());
    }

    @Test
    public void regionBoundsAreStrict() {
        db.createLocation(location(1, "inside", 44.5, 26.5, 0));
        db.createLocation(location(2, "on the south edge", 44.0, 26.5, 0));
        db.createLocation(location(3, "on the east edge", 44.5, 27.0, 0));
        db.createLocation(location(4, "outside", 45.5, 26.5, 0));
        // The bounds span latitude 44 to 45 and longitude 26 to 27: location 2 lies on the south
        // edge, 3 on the east edge and 4 north of 45, so only 1 may come back.
        VisibleRegion vr = new VisibleRegion(new LatLngBounds(new LatLng(44.0, 26.0), new LatLng(45.0, 27.0)));

        List<locations> found = db.getAllLocationsForRegion(vr);
        assertEquals(1, found.size());
        assertEquals("inside", found.get(0).getName());
    }

    @Test
    public void truncateEmptiesItsTable() {
        db.createLocation(location(1, "A", 1, 1, 0));
        retailers ret = new retailers();
        ret.setId(1);
        db.createRetailer(ret);
        categories cat = new categories();
        cat.setId(1);
        db.createCategorie(cat);

        db.truncateLocations();
        assertEquals(0, db.getAllLocations().size());
        assertEquals(1, db.getAllRetailers().size());
        db.truncateRetailers();
        db.truncateCategories();
        assertEquals(0, db.getAllRetailers().size());
        assertEquals(0, db.getAllCategories().size());
    }
}
